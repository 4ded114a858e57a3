/*
 * Tests what the page can make the activity do, and how the page's requests meet Android's
 * answers. Bridge calls change orientation and bar colours, open links, report foreground state,
 * clear the call notification and play the nudge sound. PageRequest plays the WebView's permission
 * request so the test can see whether the WebChromeClient granted, partly granted or denied it
 * once Android's prompt is answered; answerPrompt feeds those answers back. Key and back handling
 * is covered too: the volume chord that sends a screenshot, back routed through the page's handler
 * before WebView history, and full-screen video. StartupPromptsTest, with FullScreenIntentAllowed,
 * checks the prompts shown at launch.
 */
package com.nornero.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import mobile.Mobile
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNotificationManager
import java.time.Duration

/** A WebView permission request as the page makes it: records what the app answered. */
class PageRequest(private val wanted: Array<String>) : PermissionRequest() {
    /**
     * Stays null until grant is called, then holds exactly the resources granted, which can be
     * fewer than were asked for.
     */
    var granted: List<String>? = null
    var denied = false
    /**
     * The request comes from the node's local page.
     */
    override fun getOrigin(): Uri = Uri.parse("http://127.0.0.1:8080")
    override fun getResources() = wanted
    override fun grant(resources: Array<out String>) { granted = resources.toList() }
    override fun deny() { denied = true }
}

@RunWith(RobolectricTestRunner::class)
class PageBridgeTest {

    @After
    fun stopNode() = Mobile.stop()

    @Test
    fun bridgeLocksOrientationColoursBarsOpensWebLinksAndPlaysTheNudge() {
        val launched = Launched().pageLoaded()
        val activity = launched.activity.get()
        launched.bridge("lockLandscape")
        // lockLandscape asks for sensor landscape, and unlockOrientation returns to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        launched.bridge("unlockOrientation")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)

        // navy is the bars' default. An rgb() string leaves the status bar at navy, a #rrggbb
        // string colours both bars, and resetSystemBars returns to navy.
        val navy = Color.parseColor("#031340")
        launched.bridge("setSystemBars", "rgb(1,2,3)")
        assertEquals(navy, activity.window.statusBarColor)
        launched.bridge("setSystemBars", "#112233")
        assertEquals(Color.parseColor("#112233"), activity.window.statusBarColor)
        assertEquals(Color.parseColor("#112233"), activity.window.navigationBarColor)
        launched.bridge("resetSystemBars")
        assertEquals(navy, activity.window.statusBarColor)

        // Only web links are opened. An intent: URL returns false and starts nothing, while an
        // https URL returns true and starts an activity whose data is that URL.
        assertEquals(false, launched.bridge("openUrl", "intent://settings#Intent;end"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(true, launched.bridge("openUrl", "https://example.org/a"))
        assertEquals(Uri.parse("https://example.org/a"), shadowOf(activity).nextStartedActivity.data)

        assertEquals(true, launched.bridge("isAppInForeground"))
        // Pausing the activity makes isAppInForeground false; resume restores it for the steps
        // that follow.
        launched.activity.pause()
        assertEquals(false, launched.bridge("isAppInForeground"))
        launched.activity.resume()

        val nm = launched.app.getSystemService(NotificationManager::class.java)
        Mobile.handler.onIncomingCall("call-1", "Bob", "audio")
        // Clearing the call notification removes id 999, which the incoming call just posted.
        launched.bridge("dismissCallNotification")
        assertNull(shadowOf(nm).getNotification(999))

        val players = ArrayList<MediaPlayer>()
        // Every player the shadow creates gets 300 ms of media and no preparation delay, so it can
        // start, and each one is collected so that exactly one is checked.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        launched.bridge("playNudgeSound")
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.single()).state)
    }

    /** The user's answer to the permission prompt the activity showed last. */
    private fun answerPrompt(activity: Activity, vararg answers: Pair<String, Boolean>) {
        // Robolectric runs the permission prompt as an activity started for result. Its result is
        // the system's answer, with 0 for granted and -1 for denied, the values of
        // PERMISSION_GRANTED and PERMISSION_DENIED.
        val prompt = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, answers.map { it.first }.toTypedArray())
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, answers.map { if (it.second) 0 else -1 }.toIntArray()))
    }

    @Test
    fun webViewMicAndCameraRequestsWaitForAndroidsAnswer() {
        val launched = Launched()
        val chrome = shadowOf(launched.webView).webChromeClient
        val activity = launched.activity.get()
        // The startup prompt is answered first (nothing allowed): Android asks one set at a time.
        answerPrompt(activity, Manifest.permission.RECORD_AUDIO to false)
        launched.pageLoaded()

        // Neither mic nor camera: granted at once.
        val other = PageRequest(arrayOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
        chrome.onPermissionRequest(other)
        assertEquals(listOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID), other.granted)

        // Audio plus video: the activity asks Android for RECORD_AUDIO and CAMERA and leaves the
        // page's request open until the answer arrives.
        val call = PageRequest(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(call)
        assertNull(call.granted)
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // The grant is set on the app before the answer; with the camera refused, only the audio
        // resource is granted to the page.
        shadowOf(launched.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        answerPrompt(activity, Manifest.permission.RECORD_AUDIO to true, Manifest.permission.CAMERA to false)
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), call.granted)

        // A camera-only request stays open while Android's prompt is pending.
        val camera = PageRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(camera)
        assertFalse(camera.denied)
        // When every resource asked for is refused, the request is denied rather than granted
        // empty.
        answerPrompt(activity, Manifest.permission.CAMERA to false)
        assertTrue(camera.denied)
    }

    /**
     * Builds a key event stamped with the current uptime as both its down time and its event time,
     * with repeat count 0.
     */
    private fun key(action: Int, code: Int) =
        KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, code, 0)

    @Test
    fun volumeUpAndDownHeldASecondSendTheScreenshot() {
        val launched = Launched().pageLoaded()
        val activity = launched.activity.get()
        val main = shadowOf(Looper.getMainLooper())

        // Released early: nothing.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        // Volume down is released after 500 ms, short of a one-second hold, so nothing is sent
        // even after more idling.
        main.idleFor(Duration.ofMillis(500))
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN))
        main.idleFor(Duration.ofMillis(1000))
        // The script must not appear within this one-second wait.
        assertFalse(waitFor(1000) { launched.js.orEmpty().contains("chatnodeScreenshot") })

        // Volume down is pressed again while volume up is still held; after a full second the
        // screenshot reaches the page as a png value.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        main.idleFor(Duration.ofMillis(1000))
        assertTrue(waitFor { launched.js.orEmpty().contains("chatnodeScreenshot") })
        assertTrue(launched.js!!.contains("{png: 'iVBORw0KGgo"))
    }

    @Test
    @Config(qualifiers = "television")
    fun onATelevisionTheChordDoesNothingAndBackAtTheRootCloses() {
        val launched = Launched().pageLoaded()
        val activity = launched.activity.get()
        // On a television the same chord, held for 1.5 s, sends nothing.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertFalse(waitFor(1000) { launched.js.orEmpty().contains("chatnodeScreenshot") })

        // Back asks the page first; on a television, an "absent" answer with no history finishes
        // the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(launched.webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"absent\"")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backGoesToThePageThenHistoryAndFullscreenVideoTurnsLandscape() {
        val launched = Launched().pageLoaded()
        val activity = launched.activity.get()
        val web = shadowOf(launched.webView)

        // Back evaluates chatnodeHandleBack in the page and waits for the JSON-quoted answer.
        // "handled" stops there, and any other answer goes back in WebView history when there is
        // some.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(launched.js!!.contains("chatnodeHandleBack"))
        web.setCanGoBack(true)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"handled\"")
        assertEquals(0, web.goBackInvocations)
        activity.onBackPressedDispatcher.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"no\"")
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // With no history and an absent handler, a phone keeps the activity open, unlike a
        // television.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"absent\"")
        assertFalse(activity.isFinishing)

        val chrome = web.webChromeClient
        val decor = activity.window.decorView as ViewGroup
        var hidden = 0
        // Counts onCustomViewHidden calls to show when a custom view is dismissed.
        val callback = WebChromeClient.CustomViewCallback { hidden++ }
        val video = View(activity)
        // Lock and then unlock leave the orientation unspecified before the video starts, so the
        // landscape that follows comes from the video itself.
        launched.bridge("lockLandscape")
        launched.bridge("unlockOrientation")
        // Showing the video attaches it to the decor view and turns the activity to sensor
        // landscape.
        chrome.onShowCustomView(video, callback)
        assertEquals(decor, video.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // A second show while one is up calls the callback once; hiding then detaches the first
        // video, calls it again and restores the unspecified orientation.
        chrome.onShowCustomView(View(activity), callback)
        assertEquals(1, hidden)
        chrome.onHideCustomView()
        assertNull(video.parent)
        assertEquals(2, hidden)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }
}

/** Android's answer to canUseFullScreenIntent, which Robolectric leaves out. */
@Implements(NotificationManager::class)
class FullScreenIntentAllowed : ShadowNotificationManager() {
    companion object {
        /**
         * A switch shared by every shadow instance and read at each call; it starts false, so the
         * first launch sees full-screen intents as not allowed.
         */
        var allowed = false
    }

    @Implementation
    fun canUseFullScreenIntent() = allowed
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FullScreenIntentAllowed::class])
class StartupPromptsTest {

    @After
    fun stopNode() = Mobile.stop()

    /**
     * Startup asks for RECORD_AUDIO, CAMERA and POST_NOTIFICATIONS in a single request.
     */
    @Test
    fun startupAsksForMediaNotificationsFullScreenCallsAndOnceTheMiuiSettings() {
        val launched = Launched()
        assertArrayEquals(
            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(launched.activity.get()).lastRequestedPermission.requestedPermissions)
        // With full-screen intents not allowed, the launch also shows a dialog whose positive
        // button opens the full-screen intent settings.
        val fullScreen = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Enable Incoming Calls", shadowOf(fullScreen).title)
        // Earlier starts are cleared, so the next one read is the settings screen.
        shadowOf(launched.app).clearNextStartedActivities()
        fullScreen.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The looper is idled so anything the click posted runs before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(launched.activity.get()).nextStartedActivity.action)

        // Allowed, on a Xiaomi phone: the MIUI dialog, and only on the first launch.
        FullScreenIntentAllowed.allowed = true
        // With full-screen intents allowed and the manufacturer set through ShadowBuild, the
        // dialog shown is the manufacturer-specific one.
        ShadowBuild.setManufacturer("Xiaomi")
        // Resetting the dialog record makes the latest dialog this launch's own.
        ShadowAlertDialog.reset()
        Launched()
        val miui = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(shadowOf(miui).message.contains("Show on Lock screen"))
        ShadowAlertDialog.reset()
        // The second launch shows no dialog, so the first showing is remembered across launches.
        Launched()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
