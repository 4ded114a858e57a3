package com.nornero.app

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import mobile.Mobile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallScreenTest {

    @After
    fun stopNode() = Mobile.stop()

    private fun openCallScreen(launched: Launched, type: String = "video"): ActivityController<OngoingCallActivity> {
        launched.bridge("launchOngoingCall", "Alice", type, true)
        return startedActivity(launched.activity.get(), OngoingCallActivity::class.java)
    }

    /** Lets one poll of the call state run and its answer come back. */
    private fun poll(screen: OngoingCallActivity, until: () -> Boolean = { false }) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor(5000) { until() || screen.isFinishing }
    }

    /** The last poll's answer is handled: the next poll is the last task and due in 2 s. */
    private fun nextPollDue() =
        shadowOf(Looper.getMainLooper()).lastScheduledTaskTime == Duration.ofMillis(SystemClock.uptimeMillis() + 2000)

    private fun status(screen: Activity) = screen.findViewById<TextView>(R.id.callStatus).text.toString()

    @Test
    fun callScreenShowsTheCallAndItsControlsReachThePageAndNode() {
        val launched = Launched().pageLoaded()
        Mobile.callState = "calling"
        val screen = openCallScreen(launched).get()
        assertEquals("Alice", screen.findViewById<TextView>(R.id.callerName).text)
        assertEquals("VIDEO CALL", screen.findViewById<TextView>(R.id.callTypeLabel).text)
        assertEquals(R.drawable.ic_videocam, shadowOf(screen.findViewById<ImageView>(R.id.callTypeIcon).drawable).createdFromResId)
        assertEquals("Calling...", status(screen))

        Mobile.callState = "active"
        poll(screen) { status(screen) == "00:00" }
        assertEquals("00:00", status(screen))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals("00:01", status(screen))

        val mute = screen.findViewById<ImageButton>(R.id.btnMute)
        mute.performClick()
        assertEquals(R.drawable.ic_mic_off, shadowOf(mute.drawable).createdFromResId)
        assertEquals("Unmute", screen.findViewById<TextView>(R.id.labelMute).text)
        assertTrue(waitFor { launched.js.orEmpty().contains("nativeMuteToggle") })
        assertTrue(launched.js!!.contains("muted:true"))
        assertTrue(waitFor { Mobile.callMuted })

        val speaker = screen.findViewById<ImageButton>(R.id.btnSpeaker)
        assertEquals(R.drawable.ic_speaker_off, shadowOf(speaker.drawable).createdFromResId)
        speaker.performClick()
        assertEquals(R.drawable.ic_speaker, shadowOf(speaker.drawable).createdFromResId)
        assertEquals(R.drawable.btn_control_active_bg, shadowOf(speaker.background).createdFromResId)

        screen.findViewById<ImageButton>(R.id.btnEndCall).performClick()
        assertTrue(screen.isFinishing)
        assertTrue(waitFor { launched.js.orEmpty().contains("nativeCallEnd") })
        assertTrue(waitFor { Mobile.callState == "ended" })
    }

    @Test
    fun theCallScreenClosesOnTheOutcomeOnAnEndedCallAndOnALostNode() {
        val launched = Launched().pageLoaded()
        Mobile.callState = "connecting"
        val first = openCallScreen(launched, "audio").get()
        assertEquals("AUDIO CALL", first.findViewById<TextView>(R.id.callTypeLabel).text)
        poll(first) { status(first) == "Connecting..." }
        assertEquals("Connecting...", status(first))
        launched.bridge("dismissOngoingCallWith", "Call declined")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Call declined", status(first))
        assertEquals(View.INVISIBLE, first.findViewById<View>(R.id.controlsRow).visibility)
        assertFalse(first.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800))
        assertTrue(first.isFinishing)

        Mobile.callState = "idle"
        val second = openCallScreen(launched).get()
        poll(second)
        assertTrue(second.isFinishing)

        Mobile.callState = "active"
        val third = openCallScreen(launched).get()
        poll(third) { status(third) == "00:00" }
        // Failed polls with answered ones between them don't add up to a lost node.
        val dir = Mobile.dataDir
        val events = Mobile.handler
        repeat(3) {
            Mobile.stop()
            poll(third) { nextPollDue() }
            Mobile.start(dir, events)
            poll(third) { nextPollDue() }
        }
        assertFalse(third.isFinishing)
        Mobile.stop()
        poll(third)
        poll(third)
        assertFalse(third.isFinishing)
        poll(third)
        assertTrue(third.isFinishing)
    }

    @Test
    fun callAudioIsSetWhenTheCallStartsAndRestoredAfter() {
        val launched = Launched().pageLoaded()
        val audio = launched.app.getSystemService(AudioManager::class.java)
        audio.mode = AudioManager.MODE_RINGTONE
        launched.bridge("onCallStarted")
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertEquals(AudioManager.STREAM_VOICE_CALL, launched.activity.get().volumeControlStream)
        launched.bridge("onCallEnded")
        assertEquals(AudioManager.MODE_RINGTONE, audio.mode)
        assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, launched.activity.get().volumeControlStream)
    }

    /** The system's side of a granted screen capture. */
    private class GrantedProjection : IMediaProjection.Stub() {
        override fun start(callback: IMediaProjectionCallback?) {}
        override fun stop() {}
        override fun canProjectAudio() = false
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(callback: IMediaProjectionCallback?) {}
        override fun unregisterCallback(callback: IMediaProjectionCallback?) {}
        override fun getLaunchCookie() = null
        override fun getTaskId() = -1
        override fun setLaunchCookie(cookie: android.app.ActivityOptions.LaunchCookie?) {}
        override fun setTaskId(taskId: Int) {}
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(displayId: Int) {}
    }

    @Test
    fun screenShareReportsStartedStoppedAndCancelled() {
        val launched = Launched().pageLoaded()
        val activity = launched.activity.get()

        launched.bridge("startScreenShare")
        var consent = shadowOf(activity).nextStartedActivityForResult
        val granted = Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, GrantedProjection().asBinder())
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, granted)
        val start = shadowOf(launched.app).nextStartedService
        assertEquals(ScreenShareService::class.java.name, start.component?.className)
        val service = Robolectric.buildService(ScreenShareService::class.java, start).create().startCommand(0, 1)
        assertTrue(waitFor { launched.js.orEmpty().contains("\"started\"") })
        assertTrue(ScreenShareService.running)

        launched.bridge("stopScreenShare")
        shadowOf(Looper.getMainLooper()).idle()
        service.withIntent(shadowOf(launched.app).nextStartedService).startCommand(0, 2)
        assertTrue(waitFor { launched.js.orEmpty().contains("\"stopped\"") })
        assertFalse(ScreenShareService.running)

        launched.bridge("startScreenShare")
        consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertTrue(launched.js!!.contains("\"cancelled\""))
    }
}
