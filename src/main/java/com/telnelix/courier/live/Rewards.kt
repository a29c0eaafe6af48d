package com.telnelix.courier.live

import com.telnelix.courier.data.CheckinResult
import com.telnelix.courier.data.CourierApi
import com.telnelix.courier.data.Wallet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class Rewards(
    private val api: CourierApi,
    store: ChatStore,
    private val scope: CoroutineScope,
) {
    private val current = MutableStateFlow<Wallet?>(null)
    val wallet: StateFlow<Wallet?> = current.asStateFlow()

    private val knownLevels = MutableStateFlow<Map<String, Int>>(emptyMap())
    val levels: StateFlow<Map<String, Int>> = knownLevels.asStateFlow()
    private val asked = HashSet<String>()

    init {
        scope.launch { store.walletChanges.collect { refresh() } }
    }

    suspend fun refresh() {
        // A failed fetch keeps the last wallet instead of clearing it.
        runCatching { api.rewards() }.onSuccess { current.value = it }
    }

    /** Claim today's bonus, then refresh the wallet. Null on failure. */
    suspend fun checkIn(): CheckinResult? {
        val result = runCatching { api.checkIn() }.getOrNull() ?: return null
        // Refresh swallows its errors, so the claim is still returned with a stale wallet.
        refresh()
        return result
    }

    /** Fetch levels for ids not asked for yet; on failure they may be asked for again. */
    fun want(ids: Collection<String>) {
        // add returns false for ids already marked, so only new ids pass, each once; marking
        // before the fetch keeps concurrent calls from requesting them twice.
        val fresh = synchronized(asked) { ids.filter { asked.add(it) } }
        if (fresh.isEmpty()) return
        scope.launch {
            runCatching { api.levels(fresh) }
                .onSuccess { found -> knownLevels.update { it + found } }
                .onFailure { synchronized(asked) { asked.removeAll(fresh.toSet()) } }
        }
    }

    /** Forget an id so that a later [want] asks for it again. */
    fun forget(id: String) {
        synchronized(asked) { asked.remove(id) }
    }
}
