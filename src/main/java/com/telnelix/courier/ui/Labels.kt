package com.telnelix.courier.ui

import android.content.Context
import com.telnelix.courier.R
import com.telnelix.courier.data.Room
import com.telnelix.courier.data.Typist
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** A room's display title. */
fun roomTitle(
    context: Context,
    room: Room,
    selfId: String,
): String = when (room.kind) {
    "DIRECT", "BOT" -> room.peer(selfId)?.displayName ?: context.getString(R.string.private_chat)
    "DISPATCH" -> context.getString(R.string.dispatch)
    "CHANNEL" -> if (room.channelType == "VOICE") room.name.orEmpty() else "#${room.name.orEmpty()}"
    else -> room.name ?: context.getString(R.string.group)
}

/** The line under a room's title: the peer's presence, or what kind of room it is. */
fun subtitle(
    context: Context,
    room: Room,
    selfId: String,
    online: Set<String>,
): String = when (room.kind) {
    "DIRECT" -> context.getString(if (room.peer(selfId)?.id in online) R.string.online else R.string.offline_status)
    "BOT" -> context.getString(R.string.bot_subtitle)
    "DISPATCH" -> context.getString(R.string.dispatch_subtitle)
    else -> room.topic ?: context.resources.getQuantityString(R.plurals.members, room.members.size, room.members.size)
}

/** Who is typing, by name; Dispatch's staff type as Dispatch. */
fun typingName(context: Context, typist: Typist?): String? =
    typist?.let { if (it.isDispatch) context.getString(R.string.dispatch) else it.name }

/** "14:32" for today, "31.07" for any other day. */
fun shortTime(iso: String?): String {
    // The timestamp is converted to the system zone before comparing, matching the zone
    // LocalDate.now() uses.
    val at = parse(iso)?.atZone(ZoneId.systemDefault()) ?: return ""
    return if (at.toLocalDate() == LocalDate.now()) HH_MM.format(at) else DD_MM.format(at)
}

fun clockTime(iso: String?): String =
    parse(iso)?.atZone(ZoneId.systemDefault())?.let(HH_MM::format).orEmpty()

/** Local day of an ISO timestamp. */
fun dayOf(iso: String?): LocalDate? = parse(iso)?.atZone(ZoneId.systemDefault())?.toLocalDate()

/** Today, yesterday or the full date. */
fun dayLabel(
    context: Context,
    day: LocalDate,
): String {
    val today = LocalDate.now()
    return when (day) {
        today -> context.getString(R.string.today)
        today.minusDays(1) -> context.getString(R.string.yesterday)
        else -> DD_MM_YYYY.format(day)
    }
}

/** "1:05" (minutes:seconds) for a length in milliseconds. */
fun duration(ms: Long): String {
    // Negative lengths clamp to zero; 65000 ms gives 65 s, shown as "1:05".
    val s = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}

/**
 * Null or malformed input yields null instead of throwing, so the formatters return an empty
 * string and dayOf returns null.
 */
private fun parse(iso: String?): Instant? =
    iso?.let { runCatching { Instant.parse(it) }.getOrNull() }

/**
 * DateTimeFormatter is immutable and thread-safe, so shared instances are reused.
 */
private val HH_MM = DateTimeFormatter.ofPattern("HH:mm")
private val DD_MM = DateTimeFormatter.ofPattern("dd.MM")
private val DD_MM_YYYY = DateTimeFormatter.ofPattern("dd.MM.yyyy")
