/*
 * Builds and posts the app's notifications on three channels: calls (high importance, no sound),
 * messages (default) and service (low). service only builds the foreground notification for the
 * caller to post. showIncomingCall, cancelCall and showMessage post or cancel through
 * NotificationManager directly. On API 26 and later, ensureChannels must have run before any of
 * them shows. Every tap or action is an immutable PendingIntent aimed at MainActivity or
 * CallActionReceiver.
 */
package com.telnelix.courier.live

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.telnelix.courier.MainActivity
import com.telnelix.courier.R
import com.telnelix.courier.call.CallActionReceiver
import com.telnelix.courier.call.CallState
import com.telnelix.courier.data.Message

/**
 * The app's notifications: the foreground service's (id 1), the incoming call's, and one per
 * room for messages. The calls channel is silent, since [com.telnelix.courier.call.Ringer] rings.
 */
object Notifier {
    private const val CHANNEL_CALLS = "calls"
    private const val CHANNEL_MESSAGES = "messages"
    private const val CHANNEL_SERVICE = "service"
    /**
     * The incoming call uses one fixed id, so a new call replaces the previous one and cancelCall
     * removes it.
     */
    private const val CALL_ID = 2
    /**
     * All message notifications share this id and are told apart by their room tag.
     */
    private const val MESSAGE_ID = 3

    fun ensureChannels(context: Context) {
        // Before API 26 there are no channels, and the compat builders ignore the channel id.
        if (Build.VERSION.SDK_INT < 26) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Re-creating an existing channel keeps the user's settings for it, so calling this on
        // every start is harmless.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_CALLS, context.getString(R.string.channel_calls), NotificationManager.IMPORTANCE_HIGH)
                .apply { setSound(null, null) },
        )
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_MESSAGES, context.getString(R.string.channel_messages), NotificationManager.IMPORTANCE_DEFAULT),
        )
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_SERVICE, context.getString(R.string.channel_service), NotificationManager.IMPORTANCE_LOW),
        )
    }

    /** The foreground notification: connected, or the ongoing call with its hang-up. */
    fun service(context: Context, call: CallState): Notification {
        val builder = NotificationCompat.Builder(context, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .setContentIntent(activity(context, MainActivity.ACTION_SHOW, 0))
        // Outside a call the notification only says connected and carries no actions.
        if (!call.inCall) return builder.setContentTitle(context.getString(R.string.service_connected)).build()
        val hangUp = if (call.voice != null) R.string.voice_leave else R.string.call_hang_up
        return builder
            .setContentTitle(context.getString(R.string.call_ongoing_with))
            .setContentText(call.voice?.name ?: peerTitle(call, context).ifBlank { context.getString(R.string.dispatch) })
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .addAction(0, context.getString(hangUp), broadcast(context, CallActionReceiver.ACTION_HANG_UP))
            .build()
    }

    fun showIncomingCall(context: Context, call: CallState) {
        // A blank peer name means dispatch. A group call wraps the name in the call_group_from
        // string, and a one-to-one call shows the bare name.
        val name = call.peerName.ifBlank { context.getString(R.string.dispatch) }
        val notification = NotificationCompat.Builder(context, CHANNEL_CALLS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(if (call.groupName != null) context.getString(R.string.call_group_from, name) else name)
            .setContentText(context.getString(R.string.call_incoming))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setFullScreenIntent(activity(context, MainActivity.ACTION_SHOW, 0), true)
            .addAction(0, context.getString(R.string.call_decline), broadcast(context, CallActionReceiver.ACTION_DECLINE))
            // Answering needs the microphone permission, which only an Activity can ask for.
            .addAction(0, context.getString(R.string.call_answer), activity(context, MainActivity.ACTION_ANSWER, 1))
            .build()
        context.getSystemService(NotificationManager::class.java)?.notify(CALL_ID, notification)
    }

    fun cancelCall(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.cancel(CALL_ID)
    }

    /** One notification per room; a tap opens the room. [grouped] rooms name the sender. */
    fun showMessage(context: Context, message: Message, title: String, grouped: Boolean) {
        val text = preview(context, message)
        // The room id travels as an extra, which intent matching ignores, so the request code
        // below is what keeps each room's PendingIntent apart.
        val open = Intent(MainActivity.ACTION_OPEN_ROOM).setClass(context, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_ROOM, message.roomId)
        val notification = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(if (grouped) "${message.sender.name}: $text" else text)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(context, message.roomId.hashCode(), open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
            )
            .build()
        // The roomId tag with the shared id gives one notification per room, and a newer message
        // in the same room replaces it.
        context.getSystemService(NotificationManager::class.java)?.notify(message.roomId, MESSAGE_ID, notification)
    }

    /** The call's title: the group's name, else the peer's; blank for dispatch before anyone joins. */
    fun peerTitle(call: CallState, context: Context): String = call.groupName ?: call.peerName

    /** One line for a message: its text, or what kind of thing it is. */
    fun preview(context: Context, msg: Message): String = when (msg.kind) {
        "IMAGE" -> context.getString(R.string.preview_photo)
        "VOICE" -> context.getString(R.string.preview_voice)
        "LOCATION" -> context.getString(R.string.preview_location)
        "POLL" -> context.getString(R.string.preview_poll)
        "GIFT" -> context.getString(R.string.preview_gift)
        "BUZZ" -> context.getString(R.string.preview_buzz)
        else -> if (msg.locked) context.getString(R.string.locked_message) else msg.text ?: context.getString(R.string.new_message)
    }

    /**
     * Different actions make different PendingIntents whatever the code, and FLAG_UPDATE_CURRENT
     * refreshes an existing one in place.
     */
    private fun activity(context: Context, action: String, code: Int): PendingIntent =
        PendingIntent.getActivity(
            context, code, Intent(action).setClass(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * Request code 0 serves both call actions, since their actions already differ.
     */
    private fun broadcast(context: Context, action: String): PendingIntent =
        PendingIntent.getBroadcast(
            context, 0, Intent(action).setClass(context, CallActionReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
