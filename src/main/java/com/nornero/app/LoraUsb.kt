package com.nornero.app

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Base64
import android.util.Log

import java.lang.reflect.Method

import mobile.Mobile

import org.json.JSONArray
import org.json.JSONObject

/**
 * Drives USB-serial LoRa boards directly through Android's "USB host" API.
 *
 * Only boards with a standard CDC-ACM interface pair (a communications
 * interface plus a data interface with bulk endpoints) are handled; the
 * line is set up here with plain CDC class requests.
 *
 * Go keeps the protocol. This class only moves bytes on and off the wire:
 *
 *   * Go → native commands (list / open / write / close) are fetched by
 *     `Mobile.loraUsbNext`.
 *   * Native → Go events (devices / opened / closed / error) are
 *     delivered by `Mobile.loraUsbEvent`, incoming bytes by
 *     `Mobile.loraUsbData`.
 *
 * `Mobile` here is the generated binding for chatnode's Go code.
 */
object LoraUsb {

    private const val TAG = "ChatnodeLoraUsb"

    /** This application's permission intent, so only we receive the answer. */
    private const val ACTION_PERMISSION = "com.nornero.app.LORA_USB_PERMISSION"

    /** CDC class requests used to configure the serial line. */
    private const val SET_LINE_CODING = 0x20
    private const val SET_CONTROL_LINE_STATE = 0x22

    /** Open serial ports keyed by device name ("/dev/bus/usb/001/004"). */
    private val links = HashMap<String, Link>()

    /** Devices we asked permission for, so the broadcast can open them. */
    private val awaitingPermission = HashMap<String, Int>()

    private lateinit var usb: UsbManager
    private lateinit var app: Context

    @Volatile
    private var started = false

    /** The plug and permission receiver, registered once even when start runs again. */
    private var watching = false

    /**
     * Bring the module up. Safe to call repeatedly; only the first call
     * starts anything.
     */
    fun start(service: Context) {
        val app = service.applicationContext
        // Returning before started is set means every later call checks again.
        if (!app.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) return
        // A binding without the USB entry points must not crash the
        // service: check before registering anything.
        if (method("loraUsbNext") == null) return

        synchronized(this) {
            if (started) return
            started = true
        }
        // Set before watchUsb and the command thread, which both use these fields.
        this.app = app
        usb = app.getSystemService(Context.USB_SERVICE) as UsbManager

        watchUsb()

        // The command loop waits on Go, so it gets a thread that exists
        // only to sit there.
        Thread({
            // If Go never becomes ready, this thread ends without reading any command.
            if (!Mobile.waitForReady()) {
                // Let a later start try again from scratch.
                synchronized(this) { started = false }
                return@Thread
            }
            while (true) {
                try {
                    // An empty or non-string result means there is no command, and the loop asks
                    // again.
                    val cmd = call("loraUsbNext") as? String ?: ""
                    if (cmd.isNotEmpty()) handle(JSONObject(cmd))
                } catch (t: Throwable) {
                    Log.w(TAG, "command failed: ${t.message}")
                    // Keeps a repeatedly failing call from spinning the thread.
                    Thread.sleep(500)
                }
            }
        }, "chatnode-lora-usb").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Call a function in the Go binding by name.
     *
     * Looked up reflectively so a binding without these entry points
     * doesn't break the app. The result, a miss included, is remembered.
     */
    private val methods = HashMap<String, Method?>()

    private fun method(name: String, vararg types: Class<*>): Method? =
        synchronized(methods) {
            // Cached by name alone, so each name must always be looked up with the same parameter
            // types.
            methods.getOrPut(name) {
                try {
                    Mobile::class.java.getMethod(name, *types)
                } catch (e: NoSuchMethodException) {
                    null
                }
            }
        }

    private fun call(name: String, vararg types: Class<*>, args: Array<out Any?> = emptyArray()): Any? =
        try {
            // Every failure, a missing method included, comes back as null, so callers can't tell
            // a miss from a null result.
            method(name, *types)?.invoke(null, *args)
        } catch (e: Throwable) {
            Log.w(TAG, "$name failed: ${e.message}")
            null
        }

    /** Deliver an event to Go. Silently a no-op without the USB binding. */
    private fun event(type: String, fill: JSONObject.() -> Unit = {}) {
        val json = JSONObject().apply {
            put("type", type)
            fill()
        }
        call("loraUsbEvent", String::class.java, args = arrayOf(json.toString()))
    }

    // -- commands from Go ------------------------------------------------

    private fun handle(cmd: JSONObject) {
        val name = cmd.optString("name")
        // Unknown ops are ignored. A missing baud defaults to 115200, and a missing ask to false.
        when (cmd.optString("op")) {
            "list" -> reportDevices()
            "open" -> open(name, cmd.optInt("baud", 115200), cmd.optBoolean("ask"))
            "close" -> close(name, null)
            "write" -> {
                // Malformed Base64 throws here. The command loop logs it and pauses 500 ms.
                val data = Base64.decode(cmd.optString("data"), Base64.NO_WRAP)
                write(name, data)
            }
        }
    }

    private fun reportDevices() {
        val devices = JSONArray()
        for (d in usb.deviceList.values) {
            devices.put(JSONObject().apply {
                put("name", d.deviceName)
                put("vid", d.vendorId)
                put("pid", d.productId)
                // productName is unreadable without permission, and a
                // SecurityException there would abort the whole report.
                put("product", try { d.productName ?: "" } catch (e: SecurityException) { "" })
                put("permission", usb.hasPermission(d))
            })
        }
        event("devices") { put("devices", devices) }
    }

    // -- open / close ------------------------------------------------------

    private fun open(name: String, baud: Int, ask: Boolean) {
        val d = usb.deviceList[name]
        if (d == null) {
            event("error") {
                put("name", name)
                put("message", "The board isn't plugged in any more.")
            }
            return
        }
        if (!usb.hasPermission(d)) {
            if (!ask) {
                event("error") {
                    put("name", name)
                    put("message", "chatnode needs permission to use the board. Connect it from the LoRa page.")
                }
                return
            }
            // Keeps the requested baud until the answer arrives. A second open before then
            // overwrites it.
            synchronized(awaitingPermission) { awaitingPermission[name] = baud }
            // FLAG_MUTABLE on Android 12+: the system fills in the
            // permission result, so the intent can't be immutable.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // Request code 0 and one fixed intent, so every device shares this PendingIntent. The
            // system attaches EXTRA_DEVICE to tell them apart.
            val pi = PendingIntent.getBroadcast(
                app, 0, Intent(ACTION_PERMISSION).setPackage(app.packageName), flags
            )
            usb.requestPermission(d, pi)
            return
        }
        openNow(d, baud)
    }

    private fun openNow(d: UsbDevice, baud: Int) {
        val name = d.deviceName
        // Reopening an open port should replace the connection, not orphan
        // one.
        close(name, null)

        val conn = usb.openDevice(d)
        if (conn == null) {
            event("error") {
                put("name", name)
                put("message", "Android couldn't open the board's USB port.")
            }
            return
        }

        // CDC-ACM: the first communications interface carries control
        // requests, the first CDC data interface carries the bytes.
        var control: UsbInterface? = null
        var data: UsbInterface? = null
        for (i in 0 until d.interfaceCount) {
            val f = d.getInterface(i)
            when (f.interfaceClass) {
                UsbConstants.USB_CLASS_COMM -> if (control == null) control = f
                UsbConstants.USB_CLASS_CDC_DATA -> if (data == null) data = f
            }
        }
        var bulkIn: UsbEndpoint? = null
        var bulkOut: UsbEndpoint? = null
        if (data != null) {
            for (e in 0 until data.endpointCount) {
                val ep = data.getEndpoint(e)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    // If an interface has several bulk endpoints in one direction, the last one
                    // wins.
                    if (ep.direction == UsbConstants.USB_DIR_IN) bulkIn = ep else bulkOut = ep
                }
            }
        }
        if (control == null || data == null || bulkIn == null || bulkOut == null) {
            conn.close()
            event("error") {
                put("name", name)
                put("message", "This board's USB chip isn't supported on Android yet.")
            }
            return
        }

        val claimed = listOf(control, data)
        for (i in claimed) {
            // force = true detaches any kernel driver bound to the interface. A failure on the
            // data interface still closes the connection that claimed the control one.
            if (!conn.claimInterface(i, true)) {
                conn.close()
                event("error") {
                    put("name", name)
                    put("message", "Another app is using the board's USB port.")
                }
                return
            }
        }

        // Line coding: baud rate (little-endian), 1 stop bit, no parity,
        // 8 data bits. 0x21 is a host-to-device class request to the
        // interface.
        val ctl = control.id
        // Layout is dwDTERate, bCharFormat, bParityType, bDataBits. For 115200 (0x0001C200) it
        // gives 00 C2 01 00, then 0, 0, 8.
        val coding = byteArrayOf(
            (baud and 0xff).toByte(),
            (baud shr 8 and 0xff).toByte(),
            (baud shr 16 and 0xff).toByte(),
            (baud shr 24 and 0xff).toByte(),
            0, 0, 8,
        )
        conn.controlTransfer(0x21, SET_LINE_CODING, 0, ctl, coding, coding.size, 1000)
        // wValue 3 sets both DTR (bit 0) and RTS (bit 1): boards that wait for DTR start sending.
        conn.controlTransfer(0x21, SET_CONTROL_LINE_STATE, 0x03, ctl, null, 0, 1000)

        val link = Link(name, conn, claimed, bulkIn, bulkOut)
        synchronized(links) { links[name] = link }
        // The read thread starts before "opened" is sent, so Go may receive data first.
        readLoop(link)

        LoraWake.linked(app, name)

        event("opened") { put("name", name) }
    }

    /**
     * Pump this link's incoming bytes into Go.
     *
     * One thread per port, because a port blocks in bulkTransfer: a shared
     * loop would hold every board's incoming traffic behind whichever
     * happened to be slow.
     */
    private fun readLoop(link: Link) {
        Thread({
            // Buffer is four packets, at least 64 bytes each. A 64-byte endpoint gives 256 bytes,
            // a 512-byte one gives 2048.
            val buf = ByteArray(maxOf(link.bulkIn.maxPacketSize, 64) * 4)
            while (link.open) {
                // The 200 ms timeout returns 0 when the line is idle, so the loop checks link.open
                // again and ends within about 200 ms of a close.
                val n = link.conn.bulkTransfer(link.bulkIn, buf, buf.size, 200)
                if (n > 0) {
                    // Hand over exactly what arrived; reassembling frames
                    // is Go's job.
                    call(
                        "loraUsbData", String::class.java, ByteArray::class.java,
                        args = arrayOf(link.name, buf.copyOf(n)),
                    )
                } else if (n < 0) {
                    // A failed read with the device gone from the list is
                    // an unplug.
                    if (usb.deviceList[link.name] == null) {
                        close(link.name, "The board was unplugged.")
                    }
                }
            }
        }, "chatnode-lora-usb-read").apply {
            isDaemon = true
            start()
        }
    }

    /** Write bytes to the board, looping over partial transfers. */
    private fun write(name: String, data: ByteArray) {
        // Writes to a name with no open link are dropped without an event.
        val link = synchronized(links) { links[name] } ?: return
        // bulkTransfer may send less than asked; keep going until all of
        // it is out.
        synchronized(link.writeLock) {
            var off = 0
            // Stops when a close on another thread clears open, even if bytes remain.
            while (off < data.size && link.open) {
                val n = link.conn.bulkTransfer(link.bulkOut, data, off, data.size - off, 1000)
                if (n <= 0) {
                    // close doesn't take writeLock, so calling it while holding the lock can't
                    // deadlock.
                    close(name, "Writing to the board failed.")
                    return
                }
                off += n
            }
        }
    }

    /**
     * Close a link. [reason] is passed on to Go; a deliberate close
     * passes null because the caller already knows.
     */
    private fun close(name: String, reason: String?) {
        // Removing under the lock lets only the first of several closers go on. The read thread, a
        // failed write and the detach broadcast may all call this for one link.
        val link = synchronized(links) { links.remove(name) } ?: return
        // Cleared before the connection is released, so the read and write loops stop touching it.
        link.open = false
        // The watch ends here because the link did: an unplug or error
        // closes the same way.
        LoraWake.unlinked(name)
        try {
            for (i in link.intf) link.conn.releaseInterface(i)
            link.conn.close()
        } catch (e: Exception) {
            // Closing a port that's already gone isn't worth surfacing.
        }
        if (reason != null) {
            event("closed") {
                put("name", name)
                put("message", reason)
            }
        }
    }

    // -- plugging and unplugging -------------------------------------------

    private fun watchUsb() {
        if (watching) return
        watching = true
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val d = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                when (intent.action) {
                    UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                        // A detach for a board that was never opened does nothing, because close
                        // finds no link.
                        d?.deviceName?.let { close(it, "The board was unplugged.") }
                    }
                    ACTION_PERMISSION -> {
                        val dev = d ?: return
                        val name = dev.deviceName ?: return
                        val baud = synchronized(awaitingPermission) {
                            awaitingPermission.remove(name)
                        } ?: return
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            // The receiver runs on the main thread. openNow blocks in openDevice
                            // and up to two 1 s control transfers.
                            Thread { openNow(dev, baud) }.start()
                        } else {
                            event("error") {
                                put("name", name)
                                put("message", "Android didn't allow chatnode to use the board. Tap Connect and choose OK.")
                            }
                        }
                    }
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(ACTION_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // Unexported, so nothing else can hand us a permission result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            app.registerReceiver(receiver, filter)
        }
    }

    /**
     * An open board. Go only ever holds the name; everything needed to
     * touch the wire lives here.
     */
    private class Link(
        val name: String,
        val conn: UsbDeviceConnection,
        val intf: List<UsbInterface>,
        val bulkIn: UsbEndpoint,
        val bulkOut: UsbEndpoint,
    ) {
        /**
         * Written by whichever thread closes, and read by the read and write threads.
         */
        @Volatile var open = true
        val writeLock = Any()
    }
}
