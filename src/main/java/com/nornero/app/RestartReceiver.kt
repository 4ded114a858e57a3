package com.nornero.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Process
import java.io.File

/**
 * Relaunches the app for AndroidBridge.restartApp. It runs in a process of its own (see the
 * manifest), so it outlives the app's process: it ends that process ("pid"), waits until it is
 * gone, then starts MainActivity afresh.
 */
class RestartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.nornero.app.ACTION_RESTART") return
        val pid = intent.getIntExtra("pid", -1)
        val app = context.applicationContext
        val pending = goAsync()
        Thread {
            try {
                if (pid > 0 && pid != Process.myPid()) {
                    Process.killProcess(pid)
                    val proc = File("/proc/$pid")
                    val deadline = System.currentTimeMillis() + 5000
                    while (proc.exists() && System.currentTimeMillis() < deadline) Thread.sleep(50)
                }
                app.startActivity(
                    Intent(app, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
            } finally {
                pending.finish()
            }
        }.start()
    }
}
