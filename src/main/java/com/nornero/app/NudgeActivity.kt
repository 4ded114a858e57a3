package com.nornero.app

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.widget.TextView

/** Shows who nudged you, with the nudge sound; Open chat goes to that conversation. */
class NudgeActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nudge)

        val peerID = intent.getStringExtra("sender_peer_id") ?: ""
        val name = intent.getStringExtra("sender_name") ?: ""
        findViewById<TextView>(R.id.nudgeSenderName).text = "$name nudged you"

        MediaPlayer.create(this, R.raw.nudge)?.apply {
            setOnCompletionListener { it.release() }
            start()
        }

        findViewById<TextView>(R.id.btnOpenChat).setOnClickListener {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .putExtra("sender_peer_id", peerID)
                    .putExtra("sender_domain", name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            finish()
        }
        findViewById<TextView>(R.id.btnDismiss).setOnClickListener { finish() }
    }
}
