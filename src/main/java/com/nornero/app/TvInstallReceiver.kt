/*
 * Turns a PackageInstaller status broadcast into one TvBridge.installResult call, always under the
 * "install" kind. Success reports "ok". A pending user action opens the system confirmation screen
 * and reports "pending-user", or reports "failed" if no screen is given or it cannot be started.
 * Every other status reports "failed" with the installer's message.
 */
package com.nornero.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log

/**
 * Receives the PackageInstaller result for the update install and reports
 * the status through [TvBridge].
 */
class TvInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored, so nothing is reported for them.
        if (intent.action != "com.nornero.app.TV_INSTALL_RESULT") return
        // A missing status defaults to STATUS_FAILURE, which falls into the else branch and is
        // reported as failed.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        Log.d("ChatnodeTv", "install status=$status $message")
        when (status) {
            PackageInstaller.STATUS_SUCCESS ->
                TvBridge.installResult("install", "ok", "")
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The install needs the user's consent; open the confirmation
                // screen and report 'pending-user'.
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Android 13 and later use the typed overload; older releases fall back to the
                    // deprecated untyped one.
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                if (confirm == null) {
                    TvBridge.installResult(
                        "install",
                        "failed",
                        "Android asked for confirmation but gave no screen for it.",
                    )
                    return
                }
                try {
                    // A receiver's context is not an activity, so starting an activity from it
                    // needs a new task.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(confirm)
                    TvBridge.installResult("install", "pending-user", "")
                } catch (_: Throwable) {
                    TvBridge.installResult(
                        "install",
                        "failed",
                        "Open chatnode on the TV and try the update again.",
                    )
                }
            }
            else -> TvBridge.installResult(
                "install",
                "failed",
                message.ifEmpty { "The TV could not install the update." },
            )
        }
    }
}
