package com.nornero.app

import android.content.Context
import android.os.PowerManager

/**
 * Keeps the device awake (a partial wake lock) while at least one LoRa link is up, and lets go
 * when the last one ends. Links are named: "ble", or a USB device name.
 */
object LoraWake {
    private val links = HashSet<String>()
    private var lock: PowerManager.WakeLock? = null

    @Synchronized
    fun linked(context: Context, name: String) {
        links.add(name)
        if (lock == null) {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "chatnode:lora").apply {
                setReferenceCounted(false)
                acquire()
            }
        }
    }

    @Synchronized
    fun unlinked(name: String) {
        links.remove(name)
        if (links.isEmpty()) {
            lock?.release()
            lock = null
        }
    }
}
