/*
 * Tests the USB serial transport against a fake CDC board. BoardWire shadows UsbDeviceConnection:
 * control requests are recorded in lineCoding and lineState, OUT bulk writes land in fromHost, and
 * IN bulk reads return whatever the test puts in toHost. The test sends JSON commands on
 * Mobile.usbCommands and reads events back from Mobile.usbEvents. It answers the permission prompt
 * itself by broadcasting the app's permission action. The steps rely on their order: list, an open
 * refused without asking, a denied prompt, a granted open, data in both directions, unplug, and
 * then a board with an unsupported interface.
 */
package com.nornero.app

import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Parcelable
import android.util.Base64
import mobile.Mobile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPowerManager
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The board's end of the USB wire: bytes it sends the host, and what the host sent it. */
@Implements(UsbDeviceConnection::class)
class BoardWire {
    /**
     * These queues live in the companion so that every shadow instance and the test share them;
     * Robolectric makes its own shadow for each connection object, and the test never holds that
     * object.
     */
    companion object {
        val toHost = LinkedBlockingQueue<ByteArray>()
        val fromHost = LinkedBlockingQueue<ByteArray>()
        val lineCoding = LinkedBlockingQueue<ByteArray>()
        val lineState = LinkedBlockingQueue<Int>()
    }

    /**
     * Claiming an interface always succeeds, so opening never stops at that step.
     */
    @Implementation
    fun claimInterface(intf: UsbInterface, force: Boolean) = true

    @Implementation
    fun releaseInterface(intf: UsbInterface) = true

    /**
     * Records the payload of request 0x20 as line coding and the value of request 0x22 as line
     * state, and reports every request as complete by returning length.
     */
    @Implementation
    fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        // Copies only the first length bytes, so a later change to the caller's buffer can't alter
        // what was recorded.
        if (request == 0x20 && buffer != null) lineCoding.add(buffer.copyOf(length))
        if (request == 0x22) lineState.add(value)
        return length
    }

    /**
     * The overload without an offset delegates with offset 0, so both forms behave the same.
     */
    @Implementation
    fun bulkTransfer(ep: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) = bulkTransfer(ep, buffer, 0, length, timeout)

    @Implementation
    fun bulkTransfer(ep: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        // OUT transfers are the host's writes: the written range is copied into fromHost and the
        // whole length is reported as sent.
        if (ep.direction == UsbConstants.USB_DIR_OUT) {
            fromHost.add(buffer.copyOfRange(offset, offset + length))
            return length
        }
        // IN reads wait up to the caller's timeout for bytes from the test and return 0 when none
        // arrive. For example, toHost holding [7, 8, 9] gives a 3-byte read copied at the buffer's
        // offset.
        val bytes = toHost.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return 0
        bytes.copyInto(buffer, offset)
        return bytes.size
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BoardWire::class])
class LoraUsbTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a device with a comm interface and a data interface that holds an IN (0x81) and an
     * OUT (0x02) bulk endpoint of 64 bytes. cdc picks CDC data or vendor-specific as the data
     * interface's class, and that choice decides whether open succeeds or reports an unsupported
     * chip.
     */
    private fun board(name: String, cdc: Boolean): UsbDevice {
        val control = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1)
        val data = UsbInterface(1, 0, null, if (cdc) UsbConstants.USB_CLASS_CDC_DATA else UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0)
        data.setEndpoints(arrayOf<Parcelable>(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        ))
        val config = UsbConfiguration(1, null, 0, 100)
        config.setInterfaces(arrayOf<Parcelable>(control, data))
        // The builder needs a serial reader, so a stub returns a fixed serial.
        return UsbDevice.Builder(name, 0x239a, 0x8029, 0, 0, 0, "maker", "LoRa board", "1.0",
            arrayOf(config), null, false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = "1"
            })
    }

    /**
     * Returns the next event of the given type from the node's USB event queue as JSON.
     */
    private fun event(type: String) = nextEvent(Mobile.usbEvents, type)

    /**
     * Stands in for the system's answer to the permission prompt. When allowed, the grant is
     * recorded in UsbManager first, so a permission check made on receipt already passes. The
     * app's permission action is then broadcast to its own package with the device and the
     * outcome.
     */
    private fun permissionAnswer(device: UsbDevice, granted: Boolean) {
        if (granted) app.getSystemService(UsbManager::class.java).grantPermission(device)
        app.sendBroadcast(Intent("com.nornero.app.LORA_USB_PERMISSION").setPackage(app.packageName)
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }

    @Test
    fun usbListsOpensMovesBytesAndClosesOnUnplug() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        val usb = app.getSystemService(UsbManager::class.java)
        val name = "/dev/bus/usb/001/004"
        val device = board(name, cdc = true)
        // false leaves the device without permission, so list reports permission as false.
        shadowOf(usb).addOrUpdateUsbDevice(device, false)
        Launched()

        Mobile.usbCommands.add("""{"op":"list"}""")
        val listed = event("devices").getJSONArray("devices").getJSONObject(0)
        assertEquals(name, listed.getString("name"))
        assertFalse(listed.getBoolean("permission"))

        // Without permission and without asking: refused in the code's words.
        Mobile.usbCommands.add("""{"op":"open","name":"$name"}""")
        assertEquals("chatnode needs permission to use the board. Connect it from the LoRa page.", event("error").getString("message"))
        // Asked, and refused.
        Mobile.usbCommands.add("""{"op":"open","name":"$name","ask":true}""")
        // The pause gives the node time to take the command and ask for permission before the
        // answer is broadcast; an answer sent earlier could be missed.
        Thread.sleep(1000)
        permissionAnswer(device, granted = false)
        assertEquals("Android didn't allow chatnode to use the board. Tap Connect and choose OK.", event("error").getString("message"))

        // Asked, and allowed: the line is set to 115200 8N1 with DTR and RTS on, and the board opens.
        Mobile.usbCommands.add("""{"op":"open","name":"$name","ask":true}""")
        Thread.sleep(1000)
        permissionAnswer(device, granted = true)
        assertEquals(name, event("opened").getString("name"))
        // Line coding as bytes: 00 C2 01 00 read little-endian is 0x0001C200 = 115200 baud,
        // followed by 0 for one stop bit, 0 for no parity and 8 data bits.
        assertArrayEquals(byteArrayOf(0, 0xC2.toByte(), 1, 0, 0, 0, 8), BoardWire.lineCoding.poll(5, TimeUnit.SECONDS))
        // The value 3 sets the two low control-line bits, which are DTR and RTS.
        assertEquals(3, BoardWire.lineState.poll(5, TimeUnit.SECONDS))
        assertTrue(ShadowPowerManager.getLatestWakeLock()!!.isHeld)

        // Bytes the board sends come back on Mobile.usbData as a pair of the device name and the
        // data.
        BoardWire.toHost.add(byteArrayOf(7, 8, 9))
        val received = Mobile.usbData.poll(5, TimeUnit.SECONDS)!!
        assertEquals(name, received[0])
        assertArrayEquals(byteArrayOf(7, 8, 9), received[1] as ByteArray)

        // The write command's data is base64; the bytes reach the board's OUT endpoint decoded.
        Mobile.usbCommands.add("""{"op":"write","name":"$name","data":"${Base64.encodeToString(byteArrayOf(4, 5), Base64.NO_WRAP)}"}""")
        assertArrayEquals(byteArrayOf(4, 5), BoardWire.fromHost.poll(5, TimeUnit.SECONDS))

        // Unplugged.
        shadowOf(usb).removeUsbDevice(device)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        assertEquals("The board was unplugged.", event("closed").getString("message"))
        assertFalse(ShadowPowerManager.getLatestWakeLock()!!.isHeld)

        // A board without a CDC data interface.
        val other = board("/dev/bus/usb/001/005", cdc = false)
        // true grants this board up front, so an open without ask gets past permission and fails
        // only on the interface class.
        shadowOf(usb).addOrUpdateUsbDevice(other, true)
        Mobile.usbCommands.add("""{"op":"open","name":"/dev/bus/usb/001/005"}""")
        assertEquals("This board's USB chip isn't supported on Android yet.", event("error").getString("message"))
    }
}
