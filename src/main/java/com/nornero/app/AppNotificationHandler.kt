package com.nornero.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import mobile.NotificationHandler

/**
 * The node's incoming events, turned into notifications and screens. The node calls these from
 * its own threads.
 */
class AppNotificationHandler(private val context: Context) : NotificationHandler {

    companion object {
        private const val MESSAGES_CHANNEL = "chatnode_messages"
        private const val CALLS_CHANNEL = "chatnode_calls"
        /** The id MainActivity and dismissCallNotification cancel. */
        const val CALL_NOTIFICATION_ID = 999
    }

    private val nm = context.getSystemService(NotificationManager::class.java).apply {
        createNotificationChannel(
            NotificationChannel(MESSAGES_CHANNEL, "Messages", NotificationManager.IMPORTANCE_HIGH)
        )
        createNotificationChannel(
            NotificationChannel(CALLS_CHANNEL, "Calls", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    /** Opens MainActivity on the conversation with that peer, as a DM tap does. */
    private fun conversationIntent(peerID: String, name: String) =
        Intent(context, MainActivity::class.java)
            .putExtra("sender_peer_id", peerID)
            .putExtra("sender_domain", name)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private fun activityPending(code: Int, intent: Intent) = PendingIntent.getActivity(
        context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    private fun post(id: Int, title: String, text: String, tap: Intent) {
        val n = Notification.Builder(context, MESSAGES_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(activityPending(id, tap))
            .setAutoCancel(true)
            .build()
        nm.notify(id, n)
    }

    override fun onDirectMessage(senderID: String, senderName: String, message: String) {
        post(senderID.hashCode(), senderName, message, conversationIntent(senderID, senderName))
    }

    override fun onRoomMessage(roomID: String, senderID: String, senderName: String, message: String) {
        val open = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        post(roomID.hashCode(), senderName, message, open)
    }

    override fun onNudge(senderID: String, senderName: String) {
        context.startActivity(
            Intent(context, NudgeActivity::class.java)
                .putExtra("sender_peer_id", senderID)
                .putExtra("sender_name", senderName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    override fun onIncomingCall(callID: String, callerName: String, callType: String) {
        val screen = Intent(context, IncomingCallActivity::class.java)
            .putExtra("call_id", callID)
            .putExtra("caller_name", callerName)
            .putExtra("call_type", callType)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pending = activityPending(CALL_NOTIFICATION_ID, screen)
        val kind = if (callType == "video") "video" else "audio"
        val n = Notification.Builder(context, CALLS_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(callerName)
            .setContentText("Incoming $kind call")
            .setCategory(Notification.CATEGORY_CALL)
            .setContentIntent(pending)
            .setFullScreenIntent(pending, true)
            .setOngoing(true)
            .build()
        nm.notify(CALL_NOTIFICATION_ID, n)
    }
}
