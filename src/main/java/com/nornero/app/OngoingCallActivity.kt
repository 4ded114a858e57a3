package com.nornero.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.WindowInsetsControllerCompat
import java.net.HttpURLConnection
import java.net.URL

/**
 * Full-screen Activity shown during an active (connecting/connected) call.
 * Shows the caller info, call duration timer, and native mute/speaker/end-call controls.
 *
 * Polls the local backend every 2 seconds. Auto-finishes when the call
 * transitions to "idle", "ended", or when the backend is no longer reachable.
 */
class OngoingCallActivity : Activity() {

    companion object {
        private const val TAG = "OngoingCall"
        /**
         * The mute and native-end actions are sent by this screen with setPackage, so only this
         * app's receivers get them. The dismiss action is the only one this activity listens for.
         */
        const val ACTION_MUTE_TOGGLE = "com.nornero.MUTE_TOGGLE"
        const val ACTION_DISMISS = "com.nornero.DISMISS_ONGOING_CALL"
        const val ACTION_NATIVE_CALL_END = "com.nornero.NATIVE_CALL_END"

        /**
         * With a 2 s poll gap and MAX_POLL_FAILURES of 3, an unreachable backend closes the screen
         * after at least about 6 s, plus any request timeouts.
         */
        private const val POLL_INTERVAL_MS = 2000L
        private const val TIMER_INTERVAL_MS = 1000L
        // After this many consecutive poll failures (backend unreachable),
        // assume the call is over and dismiss rather than spinning forever
        // on a dead connection.
        private const val MAX_POLL_FAILURES = 3

        // --- Backend API helper ---

        internal fun callApi(path: String, body: String?) {
            // Fire-and-forget POST that blocks on the network, so callers run it on a new Thread.
            // Any failure is only logged, and nothing is returned to the caller.
            try {
                val url = URL("http://127.0.0.1:8080$path")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                // Without a body no output stream is opened, so the end-call request goes out as a
                // POST with no body.
                if (body != null) {
                    conn.doOutput = true
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }

                // Reading responseCode sends the request and waits for the reply. The finally
                // block releases the connection even when that read throws.
                val code = try { conn.responseCode } finally { conn.disconnect() }
                Log.d(TAG, "API $path → $code")
            } catch (e: Exception) {
                Log.e(TAG, "API $path failed: ${e.message}")
            }
        }
    }

    private lateinit var statusText: TextView
    private lateinit var btnMute: ImageButton
    private lateinit var btnSpeaker: ImageButton
    private lateinit var labelMute: TextView

    /**
     * Both runnables are posted here, so view updates and the polling and timerStarted flags are
     * only touched on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var polling = false
    private var timerStarted = false
    /**
     * startTimer resets this to 0, and each tick increments it before display, so the first tick
     * shows 00:01.
     */
    private var callDurationSeconds = 0
    /**
     * Every recognised state resets this, and so does startPolling. A state outside the listed
     * ones falls through the when without resetting it.
     */
    private var consecutiveFailures = 0

    private var callerName: String = ""
    private var callType: String = "audio"
    private var isInitiator: Boolean = false

    private var isMuted: Boolean = false
    private var isSpeakerOn: Boolean = false

    /**
     * Each tick does the blocking fetch on a fresh Thread and returns to the UI thread with
     * runOnUiThread. The next tick is posted only after that result is handled, so this loop has
     * at most one fetch in flight.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            if (!polling) return
            Thread {
                val state = fetchCallState()
                runOnUiThread {
                    when {
                        // Backend unreachable. Give up after a few
                        // consecutive failures so we don't spin forever.
                        state == null -> {
                            consecutiveFailures++
                            Log.w(TAG, "Call state fetch failed ($consecutiveFailures/$MAX_POLL_FAILURES)")
                            if (consecutiveFailures >= MAX_POLL_FAILURES) {
                                Log.d(TAG, "Giving up after repeated failures, dismissing")
                                stopPolling()
                                stopTimer()
                                finish()
                            }
                        }
                        // Terminal states from the backend. Close immediately.
                        state == "idle" || state == "ended" -> {
                            consecutiveFailures = 0
                            Log.d(TAG, "Call ended (state=$state), auto-dismissing")
                            stopPolling()
                            stopTimer()
                            finish()
                        }
                        // Start the duration timer the first time the call becomes active.
                        state == "active" && !timerStarted -> {
                            consecutiveFailures = 0
                            // Reset to 00:00 here because the timer's first tick comes one second
                            // later.
                            statusText.text = "00:00"
                            startTimer()
                        }
                        // An answered poll ends a run of failures while the timer runs too.
                        state == "active" -> consecutiveFailures = 0
                        state == "connecting" -> {
                            consecutiveFailures = 0
                            statusText.text = "Connecting..."
                        }
                        state == "calling" -> {
                            consecutiveFailures = 0
                            statusText.text = "Calling..."
                        }
                    }
                    // The terminal branches clear polling, so this check ends the loop there. A
                    // stopPolling made during the fetch also ends it here, since removeCallbacks
                    // cannot cancel a tick that is already running.
                    if (polling) {
                        handler.postDelayed(this, POLL_INTERVAL_MS)
                    }
                }
            }.start()
        }
    }

    /**
     * For example, 125 seconds gives mins 2 and secs 5, shown as 02:05. Minutes never roll into
     * hours, so 3600 seconds shows 60:00.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            // Ends the chain once stopTimer clears the flag, even if a tick was already posted.
            if (!timerStarted) return
            callDurationSeconds++
            val mins = callDurationSeconds / 60
            val secs = callDurationSeconds % 60
            statusText.text = String.format("%02d:%02d", mins, secs)
            handler.postDelayed(this, TIMER_INTERVAL_MS)
        }
    }

    /**
     * Polling and the timer stop first, so neither can overwrite the outcome text or repost after
     * finish.
     */
    private val dismissReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            Log.d(TAG, "Received dismiss broadcast, finishing")
            stopPolling()
            stopTimer()
            // Optional outcome extra shown briefly before tearing down the
            // UI, so the user sees a definite resolution instead of the call
            // screen just vanishing.
            val outcome = intent?.getStringExtra("outcome")
            if (!outcome.isNullOrBlank()) {
                showOutcomeThenFinish(outcome)
            } else {
                finish()
            }
        }
    }

    /**
     * These flags are set before super.onCreate so the screen can appear over the lock screen and
     * wake the display. API 27 and later use the Activity methods; older versions use the
     * deprecated window flags.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ongoing_call)

        // Missing extras fall back to Unknown, audio and non-initiator. A non-initiator first sees
        // Connecting... until a poll reports a different state.
        callerName = intent.getStringExtra("caller_name") ?: "Unknown"
        callType = intent.getStringExtra("call_type") ?: "audio"
        isInitiator = intent.getBooleanExtra("is_initiator", false)

        // Any call_type other than video gets the audio label and icon.
        val typeLabel = if (callType == "video") "VIDEO CALL" else "AUDIO CALL"

        findViewById<TextView>(R.id.callerName).text = displayName(callerName)
        findViewById<TextView>(R.id.callTypeLabel).text = typeLabel

        val typeIcon = findViewById<ImageView>(R.id.callTypeIcon)
        typeIcon.setImageResource(
            if (callType == "video") R.drawable.ic_videocam else R.drawable.ic_call_accept
        )

        // Edge-to-edge: inset the content root for the system bars.
        applySystemBarInsets(findViewById(R.id.contentRoot))

        // Transparent bars with dark icons over the content.
        setBarColorStatus(window, android.graphics.Color.TRANSPARENT)
        setBarColorNav(window, android.graphics.Color.TRANSPARENT)
        val bars = WindowInsetsControllerCompat(window, window.decorView)
        bars.isAppearanceLightStatusBars = true
        bars.isAppearanceLightNavigationBars = true

        statusText = findViewById(R.id.callStatus)
        statusText.text = if (isInitiator) "Calling..." else "Connecting..."

        btnMute = findViewById(R.id.btnMute)
        btnSpeaker = findViewById(R.id.btnSpeaker)
        labelMute = findViewById(R.id.labelMute)

        btnMute.setOnClickListener { onToggleMute() }
        btnSpeaker.setOnClickListener { onToggleSpeaker() }
        findViewById<ImageButton>(R.id.btnEndCall).setOnClickListener { onEndCall() }

        val filter = IntentFilter().apply {
            addAction(ACTION_DISMISS)
        }
        // From API 33 a receiver must declare whether it is exported. RECEIVER_NOT_EXPORTED keeps
        // it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(dismissReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(dismissReceiver, filter)
        }

        // Set audio mode so the OS knows we're in a call
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Communication mode is set before applyAudioRoute so the route applies to the call. The
        // hardware volume keys then adjust the voice-call stream.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        volumeControlStream = AudioManager.STREAM_VOICE_CALL

        // Default to earpiece
        isSpeakerOn = false
        applyAudioRoute()
        updateSpeakerUI()

        startPolling()
    }

    /**
     * These stop steps may already have run on another exit path. Both stop methods only clear a
     * flag and remove callbacks, so repeating them does nothing more.
     */
    override fun onDestroy() {
        stopPolling()
        stopTimer()
        try {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            }
            audioManager.mode = AudioManager.MODE_NORMAL
        } catch (_: Exception) {}
        try {
            // unregisterReceiver throws if the receiver is not registered. The catch keeps
            // teardown going so super.onDestroy still runs.
            unregisterReceiver(dismissReceiver)
        } catch (_: Exception) {}
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Disable back button - user must end call explicitly
    }

    /**
     * A trimmed value over 24 characters with no dot and no space keeps its first 8 and last 5
     * characters around an ellipsis, so a 30-character token becomes 14 characters. Any other name
     * is shown trimmed and otherwise unchanged.
     */
    private fun displayName(raw: String): String {
        val v = raw.trim()
        val looksLikePeerId = v.length > 24 && !v.contains('.') && !v.contains(' ')
        if (!looksLikePeerId) return v
        return v.take(8) + "…" + v.takeLast(5)
    }

    /**
     * The local state and UI flip first, then the broadcast goes out, then a background POST of
     * {"muted":true} or false. The POST result is never checked, so the button follows local state
     * even if the backend call fails.
     */
    private fun onToggleMute() {
        isMuted = !isMuted
        updateMuteUI()

        // Broadcast the new mute state within the app
        val broadcast = Intent(ACTION_MUTE_TOGGLE).apply {
            setPackage(packageName)
            putExtra("muted", isMuted)
        }
        sendBroadcast(broadcast)

        val body = """{"muted":$isMuted}"""
        Thread { callApi("/api/call/mute", body) }.start()
    }

    /**
     * When muted, the label reads Unmute, naming what the next tap does.
     */
    private fun updateMuteUI() {
        if (isMuted) {
            btnMute.setImageResource(R.drawable.ic_mic_off)
            btnMute.setBackgroundResource(R.drawable.btn_control_active_bg)
            btnMute.setColorFilter(0xFF1F2937.toInt())
            labelMute.text = "Unmute"
        } else {
            btnMute.setImageResource(R.drawable.ic_mic)
            btnMute.setBackgroundResource(R.drawable.btn_control_bg)
            btnMute.setColorFilter(android.graphics.Color.WHITE)
            labelMute.text = "Mute"
        }
    }

    /**
     * The route is applied before the redraw. The UI follows isSpeakerOn even when no matching
     * device was found.
     */
    private fun onToggleSpeaker() {
        isSpeakerOn = !isSpeakerOn
        applyAudioRoute()
        updateSpeakerUI()
    }

    /**
     * Routes call audio to the speaker or the earpiece.
     */
    private fun applyAudioRoute() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val targetType = if (isSpeakerOn) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            // Takes the first available built-in device of the wanted type. If there is none, the
            // override is cleared and the system chooses the route.
            val device = audioManager.availableCommunicationDevices.firstOrNull { it.type == targetType }
            if (device != null) {
                val ok = audioManager.setCommunicationDevice(device)
                Log.d(TAG, "setCommunicationDevice(${if (isSpeakerOn) "speaker" else "earpiece"}) = $ok")
            } else {
                Log.w(TAG, "No communication device of type $targetType; clearing override")
                audioManager.clearCommunicationDevice()
            }
        } else {
            // Pre-API-31 fallback
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = isSpeakerOn
        }
    }

    /**
     * The label is looked up on each call because it has no field. Both states keep the text
     * Speaker; only the icon, background and tint change.
     */
    private fun updateSpeakerUI() {
        val label = findViewById<TextView>(R.id.labelSpeaker)
        if (isSpeakerOn) {
            btnSpeaker.setImageResource(R.drawable.ic_speaker)
            btnSpeaker.setBackgroundResource(R.drawable.btn_control_active_bg)
            btnSpeaker.setColorFilter(0xFF1F2937.toInt())
            label.text = "Speaker"
        } else {
            btnSpeaker.setImageResource(R.drawable.ic_speaker_off)
            btnSpeaker.setBackgroundResource(R.drawable.btn_control_bg)
            btnSpeaker.setColorFilter(android.graphics.Color.WHITE)
            label.text = "Speaker"
        }
    }

    /**
     * The local loops stop first so no poll can act after finish. The backend request runs on its
     * own thread, and finish does not wait for it.
     */
    private fun onEndCall() {
        Log.d(TAG, "User ended call")
        stopPolling()
        stopTimer()

        // Broadcast the native end-call action within the app
        val broadcast = Intent(ACTION_NATIVE_CALL_END).apply {
            setPackage(packageName)
        }
        sendBroadcast(broadcast)

        // Tell the backend to end the call
        Thread {
            callApi("/api/call/end", null)
        }.start()

        finish()
    }

    // --- Status polling ---

    private fun startPolling() {
        polling = true
        consecutiveFailures = 0
        // The first poll comes one interval after start, so the initial status text stays for
        // about 2 s.
        handler.postDelayed(pollRunnable, POLL_INTERVAL_MS)
    }

    private fun stopPolling() {
        polling = false
        // Clearing the flag also stops a tick already in progress, because pollRunnable checks
        // polling before fetching and again before reposting.
        handler.removeCallbacks(pollRunnable)
    }

    private fun fetchCallState(): String? {
        // This blocking GET runs off the UI thread inside pollRunnable and returns the first
        // matching state value, or null on any error.
        return try {
            val url = URL("http://127.0.0.1:8080/api/call/state")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 3000
            conn.readTimeout = 3000

            // A 4xx or 5xx response makes inputStream throw. That, or a body with no "state"
            // field, returns null and counts as a poll failure. The connection is let go either way.
            val body = try { conn.inputStream.bufferedReader().readText() } finally { conn.disconnect() }

            // Takes the first "state":"word" pair, where the word has only letters, digits or
            // underscores. For example, {"state":"active"} gives active, while "in-call" matches
            // nothing and yields null.
            val match = Regex(""""state"\s*:\s*"(\w+)"""").find(body)
            match?.groupValues?.get(1)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch call state: ${e.message}")
            null
        }
    }

    // --- Duration timer ---

    private fun startTimer() {
        // The guard keeps a repeated active poll from restarting the count.
        if (timerStarted) return
        timerStarted = true
        callDurationSeconds = 0
        handler.postDelayed(timerRunnable, TIMER_INTERVAL_MS)
    }

    private fun stopTimer() {
        timerStarted = false
        handler.removeCallbacks(timerRunnable)
    }

    /**
     * Replaces the live duration with a short, definite outcome message
     * on a brief delay before tearing down the activity, so the teardown
     * feels like a resolution rather than the screen just disappearing.
     */
    private fun showOutcomeThenFinish(outcome: String) {
        statusText.text = outcome
        val controls = findViewById<android.view.View>(R.id.controlsRow)
        // The controls become invisible rather than gone, so the layout does not shift. The
        // null-safe call skips this if the view is absent.
        controls?.let { it.visibility = android.view.View.INVISIBLE }
        // After 1800 ms the activity finishes, unless it is already finishing, for example because
        // the user left in the meantime.
        statusText.postDelayed({
            if (!isFinishing) finish()
        }, 1800L)
    }
}
