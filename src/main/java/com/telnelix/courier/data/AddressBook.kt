/*
 * Turns the address book into number hashes. hashes queries the contacts provider only when
 * canRead confirms READ_CONTACTS. It keeps each number's digits, drops empty results and
 * duplicates, then hashes each one.
 */
package com.telnelix.courier.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import java.security.MessageDigest

/**
 * The phone numbers of the address book, sent only as hashes: the number's digits alone (no "+",
 * spaces or dashes), SHA-256, lower-case hex. The server hashes its accounts' numbers the same way.
 */
object AddressBook {
    fun canRead(ctx: Context): Boolean =
        ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    fun hashes(ctx: Context): List<String> {
        if (!canRead(ctx)) return emptyList()
        // This is a set, so "+1 555-0100" and "15550100" both reduce to 15550100 and give a single
        // hash.
        val numbers = mutableSetOf<String>()
        ctx.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null,
        )?.use { c ->
            while (c.moveToNext()) c.getString(0)?.filter { it.isDigit() }?.takeIf { it.isNotEmpty() }?.let(numbers::add)
        }
        // Without the permission the result is an empty list, not an error.
        return numbers.map { hash(it) }
    }

    private fun hash(digits: String): String =
        MessageDigest.getInstance("SHA-256").digest(digits.toByteArray()).joinToString("") { "%02x".format(it) }
}
