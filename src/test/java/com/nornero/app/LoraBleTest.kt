/*
 * Drives the BLE transport end to end through the node's queues. The test puts JSON commands on
 * Mobile.bleCommands and reads typed JSON events back from Mobile.bleEvents, while Robolectric
 * shadows stand in for the adapter, the scanner and the GATT link. The single test follows one
 * order that each step depends on: refusal without permission, the permission prompt and its
 * result, adapter off then on, a scan with one result, a connect through service discovery,
 * chunked writes, a notification reaching Mobile.bleData, and a disconnect. A wake lock is held
 * while the link is up and released when the board goes away.
 */
package com.nornero.app

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.os.Looper
import android.util.Base64
import mobile.Mobile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LoraBleTest {

    /**
     * These are the service, write and notify UUIDs that the connect command names; the fake GATT
     * service is built from the same values, so discovery finds what the command asks for.
     */
    private val service = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    private val rx = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    private val tx = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
    /**
     * Given to the tx characteristic as a writable descriptor before the connect.
     */
    private val cccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Returns the next event of the given type from the node's BLE event queue as JSON, whose
     * fields the test then checks.
     */
    private fun event(type: String) = nextEvent(Mobile.bleEvents, type)

    /**
     * Commands are plain JSON strings queued to the node, and the op field picks the action.
     */
    private fun command(json: String) = Mobile.bleCommands.add(json)

    @Test
    fun bleScansConnectsWritesAndReceives() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        // The adapter starts off, so the first state event reports both the missing permission and
        // the off adapter.
        adapter.disable()
        val launched = Launched().pageLoaded()

        // Without the permission: the state says so, and a scan is refused with the code's words.
        var state = event("state")
        assertEquals("needed", state.getString("permission"))
        assertEquals("off", state.getString("adapter"))
        // The adapter is off and permission is missing, yet the error names permission, so
        // permission is checked before the adapter.
        command("""{"op":"scan","service":"$service","seconds":2}""")
        assertEquals("Bluetooth permission is needed. Allow it on the LoRa page.", event("error").getString("message"))

        // The page asks for it.
        launched.bridge("loraBleRequestPermission")
        assertTrue(shadowOf(launched.activity.get()).lastRequestedPermission.requestedPermissions
            .contains(Manifest.permission.BLUETOOTH_SCAN))
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Robolectric doesn't call back on a permission request by itself, so after the grant the
        // result is delivered by hand with request code 1002 and LoraBle.permissions(); the page
        // is then told "granted".
        launched.activity.get().onRequestPermissionsResult(1002, LoraBle.permissions(),
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertTrue(launched.js!!.contains("chatnodeLoraBle") && launched.js!!.contains("\"granted\""))

        command("""{"op":"scan","service":"$service","seconds":2}""")
        // With permission in place but the adapter still off, the same scan now fails on the
        // adapter check.
        assertEquals("Bluetooth is off. Turn it on and try again.", event("error").getString("message"))
        adapter.enable()
        // Enabling the adapter yields a fresh state event with both fields updated.
        state = event("state")
        assertEquals("granted", state.getString("permission"))
        assertEquals("on", state.getString("adapter"))

        // Scan: a board the adapter reports is found, then the scan ends.
        val board = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        shadowOf(board).setName("board-1")
        command("""{"op":"scan","service":"$service","seconds":2}""")
        val scanner = adapter.bluetoothLeScanner
        // The scan starts from the command queue, so the scanner's callback registration is
        // awaited before a result is pushed into it.
        assertTrue(waitFor { shadowOf(scanner).scanCallbacks.isNotEmpty() })
        // Reports the board at -60 dBm with no scan record; the found event carries the name set
        // on the shadow device.
        shadowOf(scanner).scanCallbacks.first().onScanResult(1, ScanResult(board, null, -60, 0))
        val found = event("found")
        assertEquals("AA:BB:CC:DD:EE:01", found.getString("address"))
        assertEquals("board-1", found.getString("name"))
        // Advancing the main looper by two seconds, the scan length the command asked for, lets
        // the scan end and emit scan-done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        event("scan-done")

        // Connect: the board offers the service, the link comes up and holds the device awake.
        val rxChar = BluetoothGattCharacteristic(rx, BluetoothGattCharacteristic.PROPERTY_WRITE, 0)
        val txChar = BluetoothGattCharacteristic(tx, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        txChar.addDescriptor(BluetoothGattDescriptor(cccd, BluetoothGattDescriptor.PERMISSION_WRITE))
        val gattService = BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        gattService.addCharacteristic(rxChar)
        gattService.addCharacteristic(txChar)
        command("""{"op":"connect","address":"AA:BB:CC:DD:EE:01","service":"$service","rx":"$rx","tx":"$tx"}""")
        // connectGatt runs from the command queue, so the GATT object is awaited before the test
        // drives its callback.
        assertTrue(waitFor { shadowOf(board).bluetoothGatts.isNotEmpty() })
        val gatt = shadowOf(board).bluetoothGatts.last()
        // The service is registered before the connected callback, so whatever discovery follows
        // the connection finds it.
        shadowOf(gatt).addDiscoverableService(gattService)
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // Stages arrive in order: connecting, then subscribing, then the connected event with the
        // board's address.
        assertEquals("connecting", event("stage").getString("stage"))
        assertEquals("subscribing", event("stage").getString("stage"))
        assertEquals("AA:BB:CC:DD:EE:01", event("connected").getString("address"))
        // The latest wake lock stays held while the link is up; the last step checks that it is
        // released.
        assertTrue(ShadowPowerManager.getLatestWakeLock()!!.isHeld)

        // A write leaves in chunks the MTU allows; a notification from the board reaches the node.
        val data = ByteArray(300) { it.toByte() }
        command("""{"op":"write","data":"${Base64.encodeToString(data, Base64.NO_WRAP)}"}""")
        // Only the last write is visible. With 244-byte chunks, 300 bytes leave as 244 and then
        // 56, so the final written chunk is 300 - 244 = 56 bytes.
        assertTrue(waitFor { shadowOf(gatt).latestWrittenBytes?.size == 300 - 244 })
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, txChar, byteArrayOf(1, 2, 3))
        // A notification on tx reaches Mobile.bleData unchanged.
        assertArrayEquals(byteArrayOf(1, 2, 3), Mobile.bleData.poll(5, TimeUnit.SECONDS))

        // A write completes on a Binder thread, as on a device: the next chunk still leaves from main.
        val stack = shadowOf(gatt).gattCallback
        val writers = LinkedBlockingQueue<Thread>()
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                writers.add(Thread.currentThread())
            }
        })
        command("""{"op":"write","data":"${Base64.encodeToString(data, Base64.NO_WRAP)}"}""")
        assertTrue(waitFor { writers.size == 1 })
        // The first chunk's completion reaches the app's callback from a fresh thread, as a Binder
        // thread would deliver it; join() makes sure it has run before the second chunk is
        // awaited.
        Thread { stack.onCharacteristicWrite(gatt, rxChar, BluetoothGatt.GATT_SUCCESS) }.apply { start(); join() }
        assertTrue(waitFor { writers.size == 2 })
        // Both chunks must have been written from the main looper's thread, even though the
        // completion came from elsewhere.
        assertTrue(writers.all { it == Looper.getMainLooper().thread })
        // Restores the app's callback so that the disconnect below reaches it.
        shadowOf(gatt).setGattCallback(stack)

        // The board goes away: the node hears it, and the wake lock is let go.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals("The board disconnected.", event("disconnected").getString("message"))
        // After the disconnect the latest wake lock is no longer held.
        assertTrue(!ShadowPowerManager.getLatestWakeLock()!!.isHeld)
    }
}
