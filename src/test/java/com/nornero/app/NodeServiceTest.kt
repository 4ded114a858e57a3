/*
 * Checks the foreground service that hosts the node and what it does with the node's callbacks.
 * The service posts a notification with a Stop action, runs the node with its data under filesDir,
 * and starts the BLE and USB transports when those device features exist. Node callbacks reached
 * through Mobile.handler become notifications or screens: room and direct messages that open
 * MainActivity, an incoming call with a full-screen intent to IncomingCallActivity, and a nudge
 * that starts NudgeActivity. Call answers reach the page whether or not it has loaded yet, and a
 * decline goes back to the node, seen in Mobile.callState.
 */
package com.nornero.app

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.ImageView
import android.widget.TextView
import mobile.Mobile
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ConnectException
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NodeServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)

    @After
    fun stopNode() = Mobile.stop()

    @Test
    fun serviceRunsTheNodeAndTransportsAndStopClosesTheUi() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        val launched = Launched()
        // The notification passed to startForeground is read back here to check its icon and,
        // later, to fire its Stop action.
        val notification = shadowOf(launched.service.get()).lastForegroundNotification
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        assertEquals(200, nodeGet("/").first)
        // The node's data directory is filesDir/data.
        assertEquals(app.filesDir.resolve("data").absolutePath, Mobile.dataDir)
        // Not a television: the TV bridge stays out of it.
        assertFalse(Mobile.television)
        // Both transports run: BLE reports its state, USB answers a list.
        assertEquals("state", JSONObject(Mobile.bleEvents.poll(10, TimeUnit.SECONDS)!!).getString("type"))
        // Only the first event from each queue is checked, so BLE's first event must be its state,
        // and USB answers a list with a devices event.
        Mobile.usbCommands.add("""{"op":"list"}""")
        assertEquals("devices", JSONObject(Mobile.usbEvents.poll(10, TimeUnit.SECONDS)!!).getString("type"))

        // Stop, from the notification.
        val stop = notification.actions.single { it.title == "Stop" }.actionIntent
        // Sending the PendingIntent only records a service start under Robolectric. That recorded
        // intent is replayed into the service controller with flags 0 and start id 2, so
        // onStartCommand handles it.
        stop.send()
        launched.service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        // Stop finishes the activity and stops the service; the refused connection afterwards
        // shows that the node shut down too.
        assertTrue(waitFor { launched.activity.get().isFinishing })
        assertTrue(shadowOf(launched.service.get()).isStoppedBySelf)
        assertTrue(runCatching { nodeGet("/") }.exceptionOrNull() is ConnectException)
    }

    @Test
    fun messageTapsOpenTheAppAndADirectOneItsConversation() {
        Launched()
        // A room message's tap opens MainActivity without sender_peer_id, so no conversation is
        // selected.
        Mobile.handler.onRoomMessage("room-1", "peer-9", "dave", "hello all")
        val room = shadowOf(nm).allNotifications.single { it.extras.getString("android.text") == "hello all" }
        val roomTap = shadowOf(room.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, roomTap.component?.className)
        assertFalse(roomTap.hasExtra("sender_peer_id"))

        // A direct message's tap carries the peer, and the page receives it once loaded.
        Mobile.handler.onDirectMessage("peer-1", "alice.example", "hi")
        val posted = shadowOf(nm).allNotifications.single { it.extras.getString("android.text") == "hi" }

        val tap = shadowOf(posted.contentIntent).savedIntent
        // Launching from that tap and loading the page passes the peer id and domain to the page
        // as the selected peer.
        val opened = Launched(tap).pageLoaded()
        assertTrue(opened.js!!.contains("chatnode_selected_peer"))
        assertTrue(opened.js!!.contains("\"peer-1\"") && opened.js!!.contains("\"alice.example\""))
    }

    @Test
    fun incomingCallAcceptReachesThePageBeforeAndAfterItLoads() {
        Launched()
        // The call comes in over the lock screen.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        Mobile.handler.onIncomingCall("call-7", "Bob", "video")
        // Calls use notification id 999, which dismissCallNotification and a decline both clear.
        val call = shadowOf(nm).getNotification(999)
        assertNotNull(call)

        // The call screen is built from the notification's full-screen intent, as the system would
        // show it.
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(call.fullScreenIntent).savedIntent).setup().get()
        assertEquals("Bob", screen.findViewById<TextView>(R.id.callerName).text)
        assertEquals("VIDEO CALL", screen.findViewById<TextView>(R.id.callTypeLabel).text)
        assertEquals(R.drawable.ic_videocam, shadowOf(screen.findViewById<ImageView>(R.id.callTypeIcon).drawable).createdFromResId)

        // Accepted before the page loaded: delivered once it has.
        screen.findViewById<TextView>(R.id.btnAccept).performClick()
        // Accept starts an activity rather than answering directly, and that intent is fed to a
        // new launch.
        val accept = shadowOf(screen).nextStartedActivity
        val opened = Launched(accept)
        // Before pageLoaded the accept is held back; it is delivered only after the page has
        // loaded.
        assertFalse(opened.js.orEmpty().contains("chatnode_native_call_accept"))
        opened.pageLoaded()
        assertTrue(opened.js!!.contains("chatnode_native_call_accept"))
        assertTrue(opened.js!!.contains("peerID: 'call-7', domain: 'Bob', callType: 'video'"))

        // Accepted while the page is up: delivered at once.
        opened.bridge("dismissCallNotification")
        // A new intent to the running activity with the accept extras is delivered at once, and
        // its audio call type replaces the original video.
        opened.activity.newIntent(accept.apply { putExtra("native_call_accept", true); putExtra("call_type", "audio") })
        assertTrue(opened.js!!.contains("callType: 'audio'"))
        assertNull(shadowOf(nm).getNotification(999))
    }

    @Test
    fun declineEndsTheCallThroughTheNode() {
        Launched()
        // A call state other than ended is set first, so the change to ended shows the decline
        // reached the node.
        Mobile.callState = "calling"
        Mobile.handler.onIncomingCall("call-8", "Eve", "audio")
        val intent = shadowOf(shadowOf(nm).getNotification(999).fullScreenIntent).savedIntent
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, intent).setup().get()
        assertEquals("AUDIO CALL", screen.findViewById<TextView>(R.id.callTypeLabel).text)

        screen.findViewById<TextView>(R.id.btnDecline).performClick()
        // The change of state is awaited rather than read at once.
        assertTrue(waitFor { Mobile.callState == "ended" })
        assertNull(shadowOf(nm).getNotification(999))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun nudgeShowsTheScreenAndOpenChatOpensTheConversation() {
        Launched()
        Mobile.handler.onNudge("peer-2", "carol")
        // The nudge arrives as a started NudgeActivity, which is then created from that start.
        val nudge = startedActivity(null, NudgeActivity::class.java).get()
        assertEquals("carol nudged you", nudge.findViewById<TextView>(R.id.nudgeSenderName).text)

        nudge.findViewById<TextView>(R.id.btnOpenChat).performClick()
        val open = shadowOf(nudge).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals("peer-2", open.getStringExtra("sender_peer_id"))
        assertEquals("carol", open.getStringExtra("sender_domain"))
    }

    @Test
    fun restartAppStopsTheServiceAndRelaunches() {
        val launched = Launched().pageLoaded()
        // restartApp stops BackendService and then starts MainActivity with
        // FLAG_ACTIVITY_CLEAR_TASK. The start comes after the stop, so it is awaited.
        launched.bridge("restartApp")
        assertEquals(BackendService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertTrue(waitFor { shadowOf(app).peekNextStartedActivity() != null })
        val relaunch = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, relaunch.component?.className)
        assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
