package com.telnelix.courier.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.telnelix.courier.graph

/**
 * Hang up or decline a call from a broadcast action, without opening the app. The call manager is
 * looked up from the application graph.
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val calls = context.graph.calls
        // Actions other than these two fall through and do nothing.
        when (intent.action) {
            ACTION_HANG_UP -> calls.hangUp()
            ACTION_DECLINE -> calls.decline()
        }
    }

    companion object {
        /**
         * Intents must carry exactly these action strings to reach the call manager.
         */
        const val ACTION_HANG_UP = "com.telnelix.courier.call.HANG_UP"
        const val ACTION_DECLINE = "com.telnelix.courier.call.DECLINE"
    }
}
