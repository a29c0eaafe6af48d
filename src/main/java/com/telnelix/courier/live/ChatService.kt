package com.telnelix.courier.live

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.telnelix.courier.R
import com.telnelix.courier.call.CallPhase
import com.telnelix.courier.call.CallState
import com.telnelix.courier.graph
import kotlinx.coroutines.launch

/**
 * The "connected" half of the app, running in the foreground while an agent
 * is signed in. It follows the call state to keep its foreground promotion
 * (with the microphone type while in a call) and the incoming-call
 * notification up to date, and it turns incoming messages into buzzes and
 * notifications.
 */
class ChatService : LifecycleService() {

    /** Whether the current promotion holds the microphone type; null before
     *  the first promotion. Drives the notify-in-place path (see
     *  [goForeground]). */
    private var holdsMicrophone: Boolean? = null

    override fun onCreate() {
        super.onCreate()
        Notifier.ensureChannels(this)
        // Go foreground before anything touches the Courier graph.
        goForeground(CallState())
        val graph = this.graph
        // Call-state changes drive the promotion and the incoming-call
        // notification.
        lifecycleScope.launch {
            // Every call-state emission re-renders the foreground notification and either shows or
            // cancels the incoming-call one.
            graph.calls.state.collect { call ->
                goForeground(call)
                if (call.phase == CallPhase.INCOMING) {
                    Notifier.showIncomingCall(this@ChatService, call)
                } else {
                    Notifier.cancelCall(this@ChatService)
                }
            }
        }
        lifecycleScope.launch {
            // Messages that arrive while there is no session are dropped.
            graph.store.messages.collect { message ->
                val myId = graph.sessions.session.value?.courier?.id ?: return@collect
                // A buzz from someone else rattles (and sounds) this phone.
                if (message.kind == "BUZZ" && !message.isMine(myId)) Buzzer.play(this@ChatService)
                if (message.isMine(myId)) return@collect
                // Do not ring for the conversation you are reading.
                if (graph.store.openRoomId.value == message.roomId) return@collect
                // Membership in channelIds chooses between mention-only channel notifications and
                // per-room notifications.
                val inChannel = graph.store.channelIds.contains(message.roomId)
                if (inChannel) {
                    // Channels notify only when the agent is mentioned by
                    // username or display name, or the whole channel is
                    // addressed with @everyone.
                    val me = graph.sessions.session.value?.courier ?: return@collect
                    val text = message.text.orEmpty().lowercase()
                    // Both sides are lowercased, so mention matching ignores case. It is a
                    // substring test on the text.
                    val pinged = "@${me.username.lowercase()}" in text
                            || "@everyone" in text
                            || "@${me.displayName.lowercase()}" in text
                    if (!pinged) return@collect
                    // The first server listing the channel supplies the title. Missing names
                    // become empty strings in "server #channel".
                    val server = graph.store.servers.value
                        .firstOrNull { candidate -> candidate.channels.any { it.id == message.roomId } }
                    val channel = server?.channels?.firstOrNull { it.id == message.roomId }
                    Notifier.showMessage(
                        this@ChatService, message, "${server?.name.orEmpty()} #${channel?.name.orEmpty()}", true,
                    )
                } else {
                    val room = graph.store.rooms.value
                        .firstOrNull { it.id == message.roomId }
                    // Dispatch rooms and groups get a room title. Any other kind, or an unknown
                    // room, is titled with the sender's name.
                    val target = when (room?.kind) {
                        "DISPATCH" -> getString(R.string.dispatch)
                        "GROUP" -> room.name ?: getString(R.string.group)
                        else -> message.sender.name
                    }
                    Notifier.showMessage(
                        this@ChatService, message, target, room?.kind == "GROUP",
                    )
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // START_NOT_STICKY keeps the system from restarting a service that would only stop again.
        if (!graph.signedIn) {
            // Not signed in: do not idle as a foreground service.
            stopSelf()
            return START_NOT_STICKY
        }
        // START_STICKY asks the system to recreate the service while signed in.
        return START_STICKY
    }

    /**
     * Promotes (or re-promotes) to foreground for the given call state,
     * rendering the notification to match. While in a call the promotion
     * also asks for the microphone type.
     *
     * When the microphone type would not change, the notification is
     * updated in place via NotificationManager#notify instead of a second
     * startForeground().
     *
     * If the promotion fails, the service is promoted again without the
     * microphone type.
     */
    private fun goForeground(call: CallState) {
        val microphone = call.inCall
        val notification = Notifier.service(this, call)
        // On the first call holdsMicrophone is null and never equals a Boolean, so the first call
        // always goes through startForeground.
        if (holdsMicrophone == microphone) {
            // Same foreground types as the live promotion: notify-in-place.
            // Failures are swallowed.
            runCatching {
                // Id 1 matches the foreground id, so this replaces the promotion's notification.
                getSystemService(NotificationManager::class.java)
                    ?.notify(1, notification)
            }
            return
        }
        var flags = 0
        // The remote-messaging type is only added from API 34, and microphone only from API 30.
        if (Build.VERSION.SDK_INT >= 34) flags = flags or ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
        if (microphone && Build.VERSION.SDK_INT >= 30) flags = flags or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        val promoted = runCatching {
            ServiceCompat.startForeground(
                this, 1, notification, flags,
            )
        }
        // Only a successful promotion holds the microphone type; a failed
        // one falls back to the promotion without it.
        holdsMicrophone = if (promoted.isSuccess) {
            microphone
        } else {
            runCatching {
                // The retry clears only the microphone bit. Its result is ignored.
                ServiceCompat.startForeground(
                    this, 1, notification, flags and ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE.inv(),
                )
            }
            // This records false even if the retry also failed.
            false
        }
    }

    companion object {
        fun start(context: Context) {
            // Failures to start are swallowed.
            runCatching {
                // Errors such as a disallowed background start are swallowed here.
                ContextCompat.startForegroundService(
                    context, Intent(context, ChatService::class.java),
                )
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ChatService::class.java))
        }
    }
}
