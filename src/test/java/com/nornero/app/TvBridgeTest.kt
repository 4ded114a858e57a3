/*
 * Robolectric tests of the TV bridge in a television configuration, driven through the node stub's
 * static fields and queues. After launch, the bridge publishes the device facts, LAN address,
 * installed apps and app images to the stub. It then carries out each command queued in
 * Mobile.tvCommands and answers in Mobile.tvResults with an op, a status and a detail. command is
 * the round trip used for most checks. The install test instead feeds Android's install outcomes
 * back as broadcasts to TvInstallReceiver. Because the queues are static, a result left behind by
 * one step would be read by the next unless it is drained.
 */
package com.nornero.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Build
import android.provider.Settings
import mobile.Mobile
import org.json.JSONArray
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
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/** Issues [json] from the node's side and takes the TV bridge's answer: op, status, detail. */
private fun command(json: String): List<String> {
    // The bridge is expected to take the JSON command from this queue itself.
    Mobile.tvCommands.add(json)
    var result: Array<String>? = null
    // waitFor idles the main looper between polls so the bridge's main-thread work can run. The
    // first non-null answer ends the wait, and only that one result is taken from the queue.
    assertTrue(waitFor { result = Mobile.tvResults.poll(20, TimeUnit.MILLISECONDS); result != null })
    return result!!.toList()
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvBridgeTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun launcher(pkg: String, category: String) {
        // Each fake package gets a launchable activity named pkg.Main. Its category is leanback
        // for a TV app or the plain launcher category for a phone app.
        val component = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(category) })
    }

    @Test
    fun tvBridgePublishesTheTvAndRunsTheNodesCommands() {
        // A known device name, so tvDeviceName can be compared against it.
        Settings.Global.putString(app.contentResolver, Settings.Global.DEVICE_NAME, "Living room")
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setLinkProperties(cm.activeNetwork,
            LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName("192.168.1.20"), 24)) })
        launcher("com.example.tvapp", Intent.CATEGORY_LEANBACK_LAUNCHER)
        launcher("com.example.phoneapp", Intent.CATEGORY_LAUNCHER)
        Launched()

        // A non-null tvApps is the sign that publishing has happened. The other published fields
        // are only checked after it.
        assertTrue(waitFor { Mobile.tvApps != null })
        assertTrue(Mobile.television)
        assertEquals(Build.VERSION.SDK_INT, Mobile.tvSdk)
        assertEquals("Living room", Mobile.tvDeviceName)
        assertEquals("192.168.1.20", Mobile.lanAddress)
        // Keys the JSON array of app objects by package name. For example,
        // [{"package":"com.example.tvapp","tv":true}] gives com.example.tvapp mapped to that
        // object.
        val apps = JSONArray(Mobile.tvApps).let { a -> (0 until a.length()).associate { a.getJSONObject(it).let { o -> o.getString("package") to o } } }
        assertTrue(apps.getValue("com.example.tvapp").getBoolean("tv"))
        assertFalse(apps.getValue("com.example.phoneapp").getBoolean("tv"))
        // The app itself is listed and flagged as self.
        assertTrue(apps.getValue(app.packageName).getBoolean("self"))
        // Every listed package has an image sent with tvSetAppImage.
        assertTrue(Mobile.tvImages.keys.containsAll(apps.keys))

        assertEquals(listOf("launch", "ok", "com.example.tvapp"), command("""{"op":"launch","package":"com.example.tvapp"}"""))
        // A successful launch starts an activity of that package.
        assertEquals("com.example.tvapp", shadowOf(app).nextStartedActivity.component?.packageName)
        // A package with no launcher activity fails with a detail that names it.
        assertEquals(listOf("launch", "failed", "no launcher for com.example.none"), command("""{"op":"launch","package":"com.example.none"}"""))

        // Uninstalling the app's own package is refused outright.
        assertEquals(listOf("uninstall", "failed", "chatnode cannot uninstall itself from here"),
            command("""{"op":"uninstall","package":"${app.packageName}"}"""))
        // Uninstalling another package only reaches pending-user, because Android's delete screen
        // has the user confirm it.
        assertEquals(listOf("uninstall", "pending-user", "com.example.phoneapp"), command("""{"op":"uninstall","package":"com.example.phoneapp"}"""))
        assertEquals(Intent.ACTION_DELETE, shadowOf(app).nextStartedActivity.action)

        // front reports ok with an empty detail and starts MainActivity, bringing the app forward.
        assertEquals(listOf("front", "ok", ""), command("""{"op":"front"}"""))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}

/** Apart from TvBridgeTest: the bridge keeps the context of the first service that started it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvInstallTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun tvInstallCommitsTheStagedUpdateAndReportsEachOutcome() {
        // A launch of its own, with no leftovers from TvBridgeTest in the bridge.
        Launched()
        assertTrue(waitFor { Mobile.tvApps != null })
        // Installing from a path where no file exists fails before any install session is opened.
        assertEquals(listOf("install", "failed", "The downloaded update is missing."),
            command("""{"op":"install","path":"${app.filesDir}/data/chatnode.apk"}"""))

        // With the file now in place, the install goes ahead.
        val apk = File(app.filesDir, "data/chatnode.apk").apply { writeBytes(byteArrayOf(0x50, 0x4b, 3, 4)) }
        Mobile.tvCommands.add("""{"op":"install","path":"$apk"}""")
        // The file disappearing shows the bridge has taken the update and consumed it.
        assertTrue(waitFor { !apk.exists() })
        // Exactly one install session was opened for the update.
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
        // Robolectric's session answers the commit at once, without the EXTRA_STATUS Android adds.
        assertTrue(waitFor { Mobile.tvResults.isNotEmpty() })
        // Drops the answer to the commit, so each later poll reads only the outcome of one
        // broadcast.
        Mobile.tvResults.clear()

        // Android reports the outcome of the committed session to TvInstallReceiver.
        val result = Intent(app, TvInstallReceiver::class.java).setAction(TvBridge.ACTION_INSTALL_RESULT)
        app.sendBroadcast(Intent(result).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertTrue(waitFor { Mobile.tvResults.isNotEmpty() })
        assertArrayEquals(arrayOf("install", "ok", ""), Mobile.tvResults.poll())

        // Android asks the user to confirm: the confirmation screen opens.
        result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        app.sendBroadcast(Intent(result).putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")))
        assertTrue(waitFor { Mobile.tvResults.isNotEmpty() })
        assertArrayEquals(arrayOf("install", "pending-user", ""), Mobile.tvResults.poll())
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).nextStartedActivity.action)

        // Pending user action with no EXTRA_INTENT to show fails instead of opening a screen.
        app.sendBroadcast(Intent(result))
        assertTrue(waitFor { Mobile.tvResults.isNotEmpty() })
        assertArrayEquals(arrayOf("install", "failed", "Android asked for confirmation but gave no screen for it."), Mobile.tvResults.poll())

        // Any failure status is reported with the same general message.
        app.sendBroadcast(Intent(result).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE))
        assertTrue(waitFor { Mobile.tvResults.isNotEmpty() })
        assertArrayEquals(arrayOf("install", "failed", "The TV could not install the update."), Mobile.tvResults.poll())
    }
}
