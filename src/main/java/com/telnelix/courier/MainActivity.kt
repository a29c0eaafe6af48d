package com.telnelix.courier

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.telnelix.courier.call.CallPhase
import com.telnelix.courier.call.CallTarget
import com.telnelix.courier.live.ChatService
import com.telnelix.courier.ui.CallOverlay
import com.telnelix.courier.ui.ChatScreen
import com.telnelix.courier.ui.CourierTheme
import com.telnelix.courier.ui.HomeScreen
import com.telnelix.courier.ui.LoginScreen
import com.telnelix.courier.ui.ServerScreen
import com.telnelix.courier.ui.has
import com.telnelix.courier.ui.update.UpdateDialog
import com.telnelix.courier.ui.update.UpdateViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The single screen; the whole app is Compose under it. It also starts the
 * keep-alive service once there is a signed-in account.
 */
class MainActivity : ComponentActivity() {

    private val graph by lazy { applicationContext.graph }

    /**
     * The room on screen, hoisted out of Compose so intents and saved state
     * can set it.
     */
    private val openRoom = MutableStateFlow<String?>(null)

    /**
     * The server on screen, hoisted for the same reason as [openRoom].
     */
    private val openServer = MutableStateFlow<String?>(null)

    /** An invitation code a link handed us, until the home screen handles it. */
    private val invite = MutableStateFlow<String?>(null)

    /**
     * Microphone permission is requested only when the user asks to call (place
     * or accept) — never up front. If it is granted the pending call proceeds;
     * if not, we explain and decline so nobody is left ringing.
     */
    private var afterMicrophone: (() -> Unit)? = null
    private val microphone =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val next = afterMicrophone
            // Cleared before running so a later result never replays this action. Only one action
            // is held, so a second request before the result replaces the first.
            afterMicrophone = null
            if (granted) {
                next?.invoke()
            } else {
                Toast.makeText(this, R.string.mic_permission, Toast.LENGTH_LONG).show()
                // Only a ringing incoming call is declined on refusal. A refused outgoing call
                // simply never starts.
                if (graph.calls.state.value.phase == CallPhase.INCOMING) {
                    graph.calls.decline()
                }
            }
        }

    /** Notification permission is asked for once. */
    private val notifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private val updates: UpdateViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Saved state is restored before handle(intent), so a room or invite from the intent wins
        // over it.
        savedInstanceState?.getString(STATE_ROOM)?.let { openRoom.value = it }
        savedInstanceState?.getString(STATE_SERVER)?.let { openServer.value = it }
        // Start holding the line from the first foreground when signed in.
        if (graph.signedIn) ChatService.start(this)
        handle(intent)

        // Show the call over the lock screen, re-evaluated as the call starts
        // and ends.
        lifecycleScope.let { scope ->
            scope.launch {
                graph.calls.state.collect { s ->
                    val inCall = s.phase == CallPhase.INCOMING || s.inCall
                    // setShowWhenLocked and setTurnScreenOn exist from API 27; on older versions
                    // the call is not shown over the lock screen.
                    if (Build.VERSION.SDK_INT >= 27) {
                        setShowWhenLocked(inCall)
                        // The screen is woken only while ringing. An ongoing call stays visible
                        // over the lock screen but does not turn the display on.
                        setTurnScreenOn(s.phase == CallPhase.INCOMING)
                    }
                }
            }
            scope.launch {
                // This fires on every non-null session, including sign-ins after launch. The saved
                // flag keeps the prompt to once.
                graph.sessions.session.collect { s ->
                    if (s == null) {
                        // Signed out the conversations are gone; so is any idea
                        // of having one open.
                        openRoom.value = null
                        openServer.value = null
                    } else askForNotifications()
                }
            }
        }

        setContent {
            CourierTheme {
                val session by graph.sessions.session.collectAsState()
                val open by openRoom.collectAsState()
                val server by openServer.collectAsState()
                val pending by invite.collectAsState()
                val callState by graph.calls.state.collectAsState()
                val updateState by updates.state.collectAsState()
                Box(Modifier.fillMaxSize()) {
                    val s = session
                    // Order sets priority: login, then an open room, then an open server, then
                    // home. A room opened from ServerScreen covers it, and its back returns there
                    // because openServer is still set.
                    when {
                        s == null -> {
                            LoginScreen(graph)
                        }
                        open != null -> {
                            ChatScreen(
                                graph = graph,
                                roomId = open!!,
                                me = s.courier.id,
                                onBack = { openRoom.value = null },
                                onPlaceCall = ::placeCall,
                            )
                        }
                        server != null -> {
                            ServerScreen(
                                graph = graph,
                                serverId = server!!,
                                me = s.courier.id,
                                onBack = { openServer.value = null },
                                onOpenRoom = { openRoom.value = it },
                                onPlaceCall = ::placeCall,
                            )
                        }
                        else -> {
                            HomeScreen(
                                graph = graph,
                                me = s.courier.id,
                                meName = s.courier.displayName,
                                meHandle = s.courier.username,
                                onOpenRoom = { openRoom.value = it },
                                onOpenServer = { openServer.value = it },
                                onPlaceCall = ::placeCall,
                                pendingInvite = pending,
                                onInviteHandled = { invite.value = null },
                            )
                        }
                    }
                    // Drawn after the main screen in the Box, so the call overlay sits on top of
                    // whichever screen is showing.
                    CallOverlay(
                        call = callState,
                        loadContacts = { graph.api.contacts() },
                        online = graph.store.online,
                        onAccept = ::answer,
                        onDecline = graph.calls::decline,
                        onHangUp = graph.calls::hangUp,
                        onToggleMute = graph.calls::toggleMute,
                        onToggleSpeaker = graph.calls::toggleSpeaker,
                        onInvite = { t -> graph.calls.invite(t) },
                    )
                    // Added last, so the update dialog sits above the call overlay too.
                    UpdateDialog(
                        state = updateState,
                        onAccept = updates::accept,
                        onLater = updates::later,
                        onOpenPermission = updates::openInstallPermission,
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        updates.onResume()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only set values are saved. A missing key on restore leaves the state null, which shows
        // home.
        openRoom.value?.let { outState.putString(STATE_ROOM, it) }
        openServer.value?.let { outState.putString(STATE_SERVER, it) }
    }

    /** Intent actions: open a room, answer a call, or an invite link. */
    private fun handle(intent: Intent?) {
        // A null intent or any other action, ACTION_SHOW included, changes nothing and just brings
        // this screen forward.
        when (intent?.action) {
            ACTION_OPEN_ROOM -> { intent.getStringExtra(EXTRA_ROOM)?.let { openRoom.value = it } }
            ACTION_ANSWER -> answer()
            Intent.ACTION_VIEW -> {
                val code = intent.data
                    ?.takeIf { it.scheme == "remte" && it.host == "invite" }
                    ?.lastPathSegment
                    ?: return
                // An invite replaces whatever is open; the home screen takes it
                // from here.
                openRoom.value = null
                openServer.value = null
                invite.value = code
            }
        }
    }

    private fun placeCall(target: CallTarget) {
        withMicrophone { graph.calls.call(target) }
    }

    private fun answer() {
        withMicrophone { graph.calls.accept() }
    }

    /**
     * Run a call-related action only once the microphone is granted, asking for
     * it on demand the first time. Nothing at login, nothing on launch.
     */
    private fun withMicrophone(thenDo: () -> Unit) {
        // When the permission is already held the action runs at once, with no prompt and no
        // pending state.
        if (has(this, Manifest.permission.RECORD_AUDIO)) {
            thenDo()
        } else {
            afterMicrophone = thenDo
            microphone.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    private fun askForNotifications() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions grant it
        // at install.
        if (Build.VERSION.SDK_INT < 33) return
        if (has(this, Manifest.permission.POST_NOTIFICATIONS)) return
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        if (prefs.getBoolean(KEY_ASKED, false)) return
        // The flag is written before launching, so a dismissed or refused dialog is never shown
        // again, even if the activity is recreated.
        prefs.edit().putBoolean(KEY_ASKED, true).apply()
        notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    companion object {
        const val ACTION_OPEN_ROOM = "com.telnelix.courier.OPEN_ROOM"
        const val EXTRA_ROOM = "room_id"
        const val ACTION_ANSWER = "com.telnelix.courier.ANSWER"
        const val ACTION_SHOW = "com.telnelix.courier.SHOW"
        private const val PREFS = "courier.ui"
        private const val KEY_ASKED = "asked_notifications"
        private const val STATE_ROOM = "open_room"
        private const val STATE_SERVER = "open_server"
    }
}
