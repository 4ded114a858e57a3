/*
 * Connects the phone to one board over Bluetooth Low Energy and passes data between the board and
 * the core, which is reached by reflection on Mobile. A background thread started by start() polls
 * the core for JSON commands and hands most of them to the main looper, where scanning, connecting
 * and writing happen. A link comes up in a fixed chain: connectGatt, then MTU request, service
 * discovery, and a write to the tx characteristic's notification descriptor; only that
 * descriptor's successful write marks it linked. GATT callbacks re-post to main, so all link state
 * changes on one thread. Results go back to the core as JSON events through loraBleEvent, and
 * notified bytes go back through loraBleData.
 */
package com.nornero.app

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import mobile.Mobile
import org.json.JSONObject
import java.lang.reflect.Method
import java.util.UUID
import java.util.concurrent.LinkedBlockingDeque

/**
 * Phone ↔ board over Bluetooth Low Energy.
 *
 * The transport is dumb: this class moves bytes between the board and the core
 * (reached through Mobile) and takes its commands from the core; it doesn't
 * interpret the packets it carries.
 */
object LoraBle {
    private const val TAG = "ChatnodeLoraBle"

    /**
     * Looked up on the tx characteristic in subscribe(). Writing ENABLE_NOTIFICATION_VALUE to it
     * is the last step of connecting, and its write callback is what sets linked.
     */
    private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * scan, connect, hangUp, pumpWrites and every GATT follow-up run through this handler, so the
     * link fields below change on one thread only.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set in start(). adapter(), preflight() and reportState() read it, so nothing may reach them
     * before start() has run.
     */
    private lateinit var app: Context

    /**
     * Caches reflection lookups by name only. A missing method is stored as null, so it is not
     * looked up again. It is locked because the worker thread and main both call the core.
     */
    private val methods = HashMap<String, Method?>()

    // One link at a time.
    private var gatt: BluetoothGatt? = null
    /**
     * Kept after hangUp, so the disconnected event can still report the address.
     */
    private var device: BluetoothDevice? = null
    private var rxChar: BluetoothGattCharacteristic? = null
    private var txChar: BluetoothGattCharacteristic? = null
    /**
     * These three UUIDs come from the last connect command. The callbacks compare against them.
     */
    private var serviceUuid: UUID? = null
    private var rxUuid: UUID? = null
    private var txUuid: UUID? = null

    /**
     * True from a successful descriptor write until hangUp. pumpWrites sends nothing while it is
     * false.
     */
    @Volatile private var linked = false
    private var scanning = false
    // The pending end of the running scan, replaced when a new scan starts.
    private var scanTimer: Runnable? = null

    // BLE writes are serialized: the next one waits for the callback that says
    // the last one finished.
    private val writes = LinkedBlockingDeque<ByteArray>()
    @Volatile private var writeInFlight = false
    /**
     * Starts at the default ATT MTU and changes only on a successful MTU exchange. hangUp does not
     * reset it.
     */
    private var mtu = 23

    @Volatile private var started = false

    /**
     * Android 12 and later use the scan/connect runtime permissions. Older versions need fine
     * location for BLE scanning.
     */
    fun permissions(): Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    else
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    fun hasPermission(context: Context): Boolean =
        permissions().all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    private fun adapter(): BluetoothAdapter? =
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    @SuppressLint("MissingPermission")
    fun start(service: Context) {
        val context = service.applicationContext
        // Returns quietly if there is no BLE hardware or the core lacks loraBleNext. started stays
        // false, so a later call can try again.
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) return
        method("loraBleNext", emptyArray()) ?: return
        // The check and the set happen under one lock, so two concurrent calls start only one
        // thread.
        synchronized(this) {
            if (started) return
            started = true
        }
        app = context

        val thread = Thread {
            // If the core never becomes ready, started is cleared so start() can run again.
            if (!Mobile.waitForReady()) {
                synchronized(this) { started = false }
                return@Thread
            }
            var tick = 0
            while (true) {
                try {
                    // The state is reported on loop passes 0, 5, 10 and so on.
                    if (tick++ % 5 == 0) reportState()
                    // A null or non-string result becomes "", and an empty string does nothing.
                    val json = call("loraBleNext", emptyArray()) as? String ?: ""
                    if (json.isNotEmpty()) handle(JSONObject(json))
                } catch (t: Throwable) {
                    Log.w(TAG, "command failed: ${t.message}")
                    Thread.sleep(500)
                }
            }
        }
        // A daemon thread does not keep the process alive on its own.
        thread.isDaemon = true
        thread.name = "chatnode-lora-ble"
        thread.start()
    }

    // ── The core, reached by reflection ──

    private fun method(name: String, types: Array<Class<*>>): Method? = synchronized(methods) {
        methods.getOrPut(name) {
            try { Mobile::class.java.getMethod(name, *types) } catch (e: NoSuchMethodException) { null }
        }
    }

    /**
     * A missing method gives null without a log line. An exception from the call is logged and
     * also gives null.
     */
    private fun call(name: String, types: Array<Class<*>>, vararg args: Any?): Any? = try {
        method(name, types)?.invoke(null, *args)
    } catch (t: Throwable) {
        Log.w(TAG, "$name failed: ${t.message}")
        null
    }

    /**
     * Builds {"type": type} and lets fill add fields. For example, event("stage") { put("stage",
     * "connecting") } sends both keys as one JSON string.
     */
    private fun event(type: String, fill: JSONObject.() -> Unit = {}) {
        val obj = JSONObject().put("type", type)
        obj.fill()
        call("loraBleEvent", arrayOf<Class<*>>(String::class.java), obj.toString())
    }

    private fun reportState() {
        val a = adapter()
        event("state") {
            put("permission", if (hasPermission(app)) "granted" else "needed")
            put("adapter", when {
                a == null -> "none"
                a.isEnabled -> "on"
                else -> "off"
            })
        }
    }

    /**
     * Unknown or absent ops are ignored, because optString returns "" for them. write is handled
     * on this worker thread; every other op is posted to main.
     */
    private fun handle(cmd: JSONObject) {
        when (cmd.optString("op")) {
            "scan" -> main.post { scan(cmd.optString("service"), cmd.optInt("seconds", 10)) }
            "connect" -> main.post {
                serviceUuid = UUID.fromString(cmd.optString("service"))
                rxUuid = UUID.fromString(cmd.optString("rx"))
                txUuid = UUID.fromString(cmd.optString("tx"))
                connect(cmd.optString("address"))
            }
            "write" -> queueWrite(Base64.decode(cmd.optString("data"), Base64.NO_WRAP))
            "priority" -> main.post {
                gatt?.requestConnectionPriority(
                    if (cmd.optBoolean("high")) BluetoothGatt.CONNECTION_PRIORITY_HIGH
                    else BluetoothGatt.CONNECTION_PRIORITY_BALANCED
                )
            }
            "disconnect" -> main.post { hangUp(null) }
        }
    }

    // ── Link ──

    @SuppressLint("MissingPermission")
    private fun preflight(): String? {
        // Returns a user-facing message for the first failed check, or null when scanning or
        // connecting may go ahead.
        if (!hasPermission(app)) return "Bluetooth permission is needed. Allow it on the LoRa page."
        val a = adapter() ?: return "This device has no Bluetooth."
        if (!a.isEnabled) return "Bluetooth is off. Turn it on and try again."
        return null
    }

    @SuppressLint("MissingPermission")
    private fun scan(service: String, seconds: Int) {
        preflight()?.let { return event("error") { put("message", it) } }
        val scanner = adapter()?.bluetoothLeScanner ?: return
        // A repeat scan stops the running one first, since both use the same callback.
        if (scanning) scanner.stopScan(scanCallback)
        // Only advertisers of the given service UUID are reported. A malformed UUID string throws
        // on the main thread.
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(UUID.fromString(service))).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, scanCallback)
        scanning = true
        // Stops after the given seconds (10 by default, 10000 ms) and always emits scan-done. An
        // earlier scan's timer is dropped, so it can't end this scan early.
        scanTimer?.let { main.removeCallbacks(it) }
        scanTimer = Runnable {
            // scan-done is emitted even if the scan had already failed or been stopped by connect.
            if (scanning) { scanner.stopScan(scanCallback); scanning = false }
            event("scan-done")
        }.also { main.postDelayed(it, seconds * 1000L) }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val d = result.device
            // The advertised name is used first, then the cached device name, then a fixed
            // fallback.
            val name = result.scanRecord?.deviceName ?: d.name ?: "chatnode board"
            event("found") {
                put("address", d.address)
                put("name", name)
                put("rssi", result.rssi)
                put("bonded", d.bondState == BluetoothDevice.BOND_BONDED)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            // The timer stays pending, so scan-done still follows this error.
            scanning = false
            event("error") { put("message", "Bluetooth scan failed ($errorCode)") }
        }
    }

    @SuppressLint("MissingPermission")
    private fun connect(address: String) {
        preflight()?.let { return event("error") { put("message", it) } }
        // Closes any previous link with a null reason, so no disconnected event is sent for it.
        hangUp(null)
        if (scanning) {
            adapter()?.bluetoothLeScanner?.stopScan(scanCallback)
            scanning = false
        }
        val d = try {
            // getRemoteDevice throws on a malformed address, which becomes an error event.
            adapter()!!.getRemoteDevice(address)
        } catch (e: Exception) {
            return event("error") { put("message", "Unknown Bluetooth address") }
        }
        device = d
        event("stage") { put("stage", "connecting") }
        // autoConnect=false: connect now rather than waiting in the background.
        gatt = d.connectGatt(app, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    private fun hangUp(reason: String?) {
        val g = gatt
        // This is taken before linked is cleared. With a reason present it is always true, so any
        // non-null reason emits disconnected, even during setup.
        val wasLinked = linked || reason != null
        gatt = null
        rxChar = null
        txChar = null
        linked = false
        // Queued chunks and the in-flight flag belong to the old link and are discarded.
        writes.clear()
        writeInFlight = false
        LoraWake.unlinked("ble")
        if (g != null) {
            // The gatt is disconnected and then closed. Failures are ignored so the reset above
            // still stands.
            try { g.disconnect() } catch (_: Exception) {}
            try { g.close() } catch (_: Exception) {}
        }
        if (reason != null && wasLinked) {
            event("disconnected") {
                put("address", device?.address ?: "")
                put("message", reason)
            }
        }
    }

    /**
     * Callbacks arrive off the main thread. Those that change state re-post to main and skip any
     * gatt that is no longer current, such as a late event from a closed link.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            main.post {
                if (g != gatt) return@post
                when (newState) {
                    // Connecting continues in onMtuChanged. For example, a granted 247 gives
                    // 244-byte chunks.
                    BluetoothProfile.STATE_CONNECTED -> g.requestMtu(247)
                    BluetoothProfile.STATE_DISCONNECTED -> hangUp(
                        if (status == BluetoothGatt.GATT_SUCCESS) "The board disconnected."
                        else "The Bluetooth connection was lost ($status)."
                    )
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onMtuChanged(g: BluetoothGatt, newMtu: Int, status: Int) {
            main.post {
                if (g != gatt) return@post
                // Discovery goes ahead even if the MTU request failed, keeping the old mtu.
                if (status == BluetoothGatt.GATT_SUCCESS) mtu = newMtu
                g.discoverServices()
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            main.post {
                if (g != gatt) return@post
                // A device without the requested service is dropped with a message.
                val svc = g.getService(serviceUuid) ?: return@post hangUp(
                    "That device isn't a chatnode board."
                )
                // If rxChar is null, pumpWrites returns without sending. If txChar is null,
                // subscribe returns before enabling notifications.
                rxChar = svc.getCharacteristic(rxUuid)
                txChar = svc.getCharacteristic(txUuid)
                subscribe()
            }
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorWrite(
            g: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            main.post {
                if (g != gatt) return@post
                // Only one descriptor is ever written, so this success means notifications are on.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    linked = true
                    LoraWake.linked(app, "ble")
                    event("connected") { put("address", device?.address ?: "") }
                    // Chunks queued after connect began, but before the link came up, are sent
                    // now.
                    pumpWrites()
                } else {
                    hangUp("The board refused the connection ($status). Update its firmware from a computer.")
                }
            }
        }

        // Like the newer overload, this runs on the callback thread and passes the bytes straight
        // to the core without a post.
        @Deprecated("Deprecated in Android 13; kept for older versions")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // Old API, same dispatch as the new one; Android before 13 calls this.
            if (c.uuid == txUuid) deliver(c.value)
        }

        // Only notifications from the tx characteristic are delivered.
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            if (c.uuid == txUuid) deliver(value)
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            status: Int
        ) {
            // Runs on a Binder thread, so the queue is handed back to main, the one thread that
            // takes chunks. The flag is cleared even when the write failed, so a failed chunk is
            // dropped and the queue moves on.
            main.post {
                // When status is not success, the failed chunk is not resent.
                writeInFlight = false
                if (status != BluetoothGatt.GATT_SUCCESS) Log.w(TAG, "write failed: $status")
                pumpWrites()
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun subscribe() {
        val g = gatt ?: return
        val c = txChar ?: return
        event("stage") { put("stage", "subscribing") }
        // This only enables local delivery. The board starts notifying once the descriptor write
        // below succeeds.
        g.setCharacteristicNotification(c, true)
        // Without this the board can send all it likes and you never see a byte.
        val cccd = c.getDescriptor(CCCD) ?: return hangUp("The board's firmware is too old for Bluetooth.")
        @Suppress("DEPRECATION")
        cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        @Suppress("DEPRECATION")
        g.writeDescriptor(cccd)
    }

    private fun deliver(bytes: ByteArray?) {
        // Null or empty notifications are not passed to the core.
        if (bytes == null || bytes.isEmpty()) return
        call("loraBleData", arrayOf<Class<*>>(ByteArray::class.java), bytes)
    }

    // ── Writes, one at a time ──

    private fun queueWrite(data: ByteArray) {
        // ATT overhead is 3 bytes; a single write can't be any longer.
        val chunk = (mtu - 3).coerceAtLeast(20)
        var off = 0
        while (off < data.size) {
            val end = minOf(off + chunk, data.size)
            writes.add(data.copyOfRange(off, end))
            off = end
        }
        // queueWrite runs on the worker thread, so sending is handed to main.
        main.post { pumpWrites() }
    }

    @SuppressLint("MissingPermission")
    private fun pumpWrites() {
        // Only one chunk is outstanding at a time. onCharacteristicWrite or onDescriptorWrite
        // calls this again to take the next one.
        if (!linked || writeInFlight) return
        val g = gatt ?: return
        val c = rxChar ?: return
        val bytes = writes.poll() ?: return
        // A write with response makes the stack call onCharacteristicWrite once per chunk, and
        // that callback drives the queue.
        c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        @Suppress("DEPRECATION")
        run {
            c.value = bytes
            writeInFlight = true
            // If the stack refuses the write, the chunk goes back to the front, so order is kept,
            // and sending is tried again 20 ms later.
            if (!g.writeCharacteristic(c)) {
                writeInFlight = false
                writes.addFirst(bytes)
                // Don't retry in a tight loop.
                main.postDelayed({ pumpWrites() }, 20)
            }
        }
    }
}
