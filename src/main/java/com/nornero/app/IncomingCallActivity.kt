package com.nornero.app

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

/**
 * The incoming-call screen, shown over the lock screen (see the manifest) through the call
 * notification's full-screen intent. Accept hands the call to the page through MainActivity; Decline ends it
 * through the node's call API.
 */
class IncomingCallActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incoming_call)

        val callID = intent.getStringExtra("call_id") ?: ""
        val callerName = intent.getStringExtra("caller_name") ?: ""
        val callType = intent.getStringExtra("call_type") ?: "audio"
        val video = callType == "video"

        findViewById<TextView>(R.id.callerName).text = callerName
        findViewById<TextView>(R.id.callTypeLabel).text = if (video) "VIDEO CALL" else "AUDIO CALL"
        findViewById<ImageView>(R.id.callTypeIcon).setImageResource(
            if (video) R.drawable.ic_videocam else R.drawable.ic_call_accept
        )

        findViewById<TextView>(R.id.btnAccept).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java).apply {
                putExtra("native_call_accept", true)
                putExtra("sender_peer_id", callID)
                putExtra("sender_domain", callerName)
                putExtra("call_type", callType)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
            finish()
        }
        findViewById<TextView>(R.id.btnDecline).setOnClickListener {
            Thread { OngoingCallActivity.callApi("/api/call/end", null) }.start()
            getSystemService(NotificationManager::class.java)
                ?.cancel(AppNotificationHandler.CALL_NOTIFICATION_ID)
            finish()
        }
    }
}
