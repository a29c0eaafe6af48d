/*
 * Persists the session as two preference keys, a token and the courier as JSON, and mirrors it in
 * a StateFlow that save and clear update after writing. load rebuilds the session only when both
 * keys are present and the courier still decodes; otherwise nothing is signed in. The pending
 * sign-up lives in two other keys, independent of the session.
 */
package com.telnelix.courier.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * The signed-in session and a sign-up waiting for approval, kept in SharedPreferences. The session
 * is read at construction, so [session] is current before anything asks whether one is signed in.
 */
class SessionStore(context: Context, private val json: Json) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    private val _session = MutableStateFlow(load())
    val session: StateFlow<Session?> = _session.asStateFlow()

    private fun load(): Session? {
        val token = prefs.getString(KEY_TOKEN, null) ?: return null
        // A stored courier that no longer decodes counts as signed out instead of throwing.
        val courier = prefs.getString(KEY_COURIER, null)
            ?.let { runCatching { json.decodeFromString(Courier.serializer(), it) }.getOrNull() }
            ?: return null
        return Session(token, courier)
    }

    fun save(session: Session) {
        // commit writes synchronously, so the preferences already hold the session when the flow
        // announces it.
        prefs.edit()
            .putString(KEY_TOKEN, session.token)
            .putString(KEY_COURIER, json.encodeToString(Courier.serializer(), session.courier))
            .commit()
        _session.value = session
    }

    fun clear() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_COURIER).commit()
        _session.value = null
    }

    /** The pending sign-up as (requestToken, phone), or null. */
    fun pendingSignup(): Pair<String, String>? {
        val token = prefs.getString(KEY_SIGNUP_TOKEN, null) ?: return null
        // A stored token with no stored phone gives an empty phone, not null.
        return token to prefs.getString(KEY_SIGNUP_PHONE, null).orEmpty()
    }

    fun savePendingSignup(requestToken: String, phone: String) {
        prefs.edit().putString(KEY_SIGNUP_TOKEN, requestToken).putString(KEY_SIGNUP_PHONE, phone).commit()
    }

    fun clearPendingSignup() {
        prefs.edit().remove(KEY_SIGNUP_TOKEN).remove(KEY_SIGNUP_PHONE).commit()
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_COURIER = "courier"
        const val KEY_SIGNUP_TOKEN = "signup_token"
        const val KEY_SIGNUP_PHONE = "signup_phone"
    }
}
