package com.nornero.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import java.io.File
import mobile.Mobile

/**
 * Keeps the node running in the foreground with its notification, hands it the app's
 * [AppNotificationHandler], and starts the LoRa transports and the TV bridge.
 */
class BackendService : Service() {

    companion object {
        private const val TAG = "ChatnodeBackend"
        private const val CHANNEL_ID = "chatnode_node"
        private const val NOTIFICATION_ID = 1
        const val ACTION_STOP = "com.nornero.app.STOP_NODE"
        const val ACTION_NODE_STOPPED = "com.nornero.NODE_STOPPED"

        /** Set by MainActivity as it comes and goes; read back by AndroidBridge.isAppInForeground. */
        @Volatile
        var appInForeground = false
    }

    override fun onCreate() {
        super.onCreate()
        startInForeground()
        val dataDir = File(filesDir, "data").apply { mkdirs() }
        Mobile.start(dataDir.absolutePath, AppNotificationHandler(applicationContext))
        Log.d(TAG, "node started in $dataDir")
        TvBridge.announceTelevision(this)
        LoraBle.start(this)
        LoraUsb.start(this)
        TvBridge.start(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            Log.d(TAG, "node stopped from the notification")
            Mobile.stop()
            sendBroadcast(Intent(ACTION_NODE_STOPPED).setPackage(packageName))
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    override fun onDestroy() {
        Mobile.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startInForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Node", NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val stop = PendingIntent.getService(
            this, 0, Intent(this, BackendService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("The node is running")
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Stop", stop).build())
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }
}
