package com.telnelix.courier.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.data.Contact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RoomsViewModel(private val graph: CourierGraph) : ViewModel() {
    val rooms = graph.store.rooms
    val online = graph.store.online
    val typing = graph.store.typing
    val connected = graph.socket.connected

    private val contactList = MutableStateFlow<List<Contact>?>(null)
    val contacts: StateFlow<List<Contact>?> = contactList.asStateFlow()

    private val failed = MutableStateFlow(false)
    val loadFailed: StateFlow<Boolean> = failed.asStateFlow()

    /** Reload the rooms; a failure is flagged only when there are no rooms to show. */
    fun refresh() = viewModelScope.launch {
        // A failed reload leaves the flag false while the store still holds rooms, so the old list
        // stays shown.
        failed.value = graph.store.refresh().isFailure && graph.store.rooms.value.isEmpty()
    }

    /**
     * Match the address book against courier accounts when contacts may be read,
     * otherwise load the server's contact list. Null while loading, empty on failure.
     */
    fun loadContacts() = viewModelScope.launch {
        // Cleared first so a repeated load shows loading rather than the previous list.
        contactList.value = null
        contactList.value = runCatching {
            if (graph.canReadContacts()) {
                // Only reading the address book hashes moves to the IO dispatcher.
                graph.api.syncContacts(withContext(Dispatchers.IO) { graph.addressBookHashes() })
            } else {
                graph.api.contacts()
            }
        }.getOrDefault(emptyList())
    }

    /** Start a chat with a bot, then show that chat. */
    fun startBot(username: String, onOpened: (String) -> Unit, onFailed: () -> Unit) = viewModelScope.launch {
        runCatching { graph.api.startBot(username.trim()) }.onSuccess { room ->
            graph.store.refresh()
            onOpened(room.id)
        }.onFailure { onFailed() }
    }

    /** Open the direct room with a courier id, then show that chat. */
    fun openDirect(courierId: String, onOpen: (String) -> Unit) = viewModelScope.launch {
        // No callback on failure.
        runCatching { graph.api.directRoom(courierId) }.onSuccess { room ->
            graph.store.refresh()
            onOpen(room.id)
        }
    }

    /** Sign out through the graph. */
    fun signOut() = viewModelScope.launch { graph.signOut() }
}
