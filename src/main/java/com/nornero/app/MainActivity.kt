package com.nornero.app

import android.Manifest
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.Inet4Address

import mobile.Mobile

import org.json.JSONObject

/**
 * Entry point of the app.
 * Shows a loading screen until the backend is ready, then loads the portal UI into the WebView.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ChatnodeMain"
        /**
         * Shared by the startup prompts and the queued WebView requests, so a result for either
         * resolves every queued WebView request.
         */
        private const val PERMISSION_REQUEST_CODE = 1001
        /**
         * Results under this code only report the Bluetooth state to the page and never touch the
         * queued WebView requests.
         */
        private const val LORA_BLE_PERMISSION_CODE = 1002
        /**
         * Loopback address of the node's local server. Nothing loads it until Mobile.waitForReady
         * returns true.
         */
        private const val PORTAL_URL = "http://127.0.0.1:8080"
        private const val TV_URL = "$PORTAL_URL/tv"

        /** Minimum time the splash screen is shown */
        private const val SPLASH_DURATION_MS = 2000L

        /** Navy used behind the status bar and as the default content background. */
        private const val STATUS_BAR_NAVY = "#031340"

        /** Permissions needed for calls (microphone and camera) */
        private val ALL_MEDIA_PERMISSIONS = arrayOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
        )
    }

    /** The WebView hosting the portal UI */
    private lateinit var webView: WebView

    /** The startup loading screen that shows while the backend initializes */
    private lateinit var loadingView: LinearLayout

    /** The status message displayed on the loading screen */
    private lateinit var loadingText: TextView

    /** The logo group on the splash screen */
    private var brandGroup: View? = null

    /** True once the splash window ended */
    private var splashFinished = false

    /**
     * Set when the progress animation starts. finishSplash subtracts it so the splash stays up for
     * the full SPLASH_DURATION_MS.
     */
    private var splashStartMs = 0L
    private var splashAnimator: ObjectAnimator? = null

    /**
     * The chord timer, the PixelCopy callback and the splash fade all run on the UI thread through
     * this handler.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Callback for file chooser requests from WebView */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Registered in onCreate because the Activity Result API only accepts registrations made
     * before the activity is started.
     */
    private lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>

    /** Path to APK pending installation after permission is granted */
    private var pendingInstallApkPath: String? = null

    /** True while a call is in progress - keeps WebView active so gomobile callbacks fire */
    @Volatile
    private var callInProgress = false

    /**
     * Relays mute toggles from the native call UI to the page
     */
    private val muteToggleReceiver = object : BroadcastReceiver() {
        // Registered after webView is assigned in onCreate, so webView is always initialised here.
        // A missing extra counts as unmuted.
        override fun onReceive(context: Context?, intent: Intent?) {
            val muted = intent?.getBooleanExtra("muted", false) ?: false
            Log.d(TAG, "Mute toggle broadcast received: muted=$muted")

            // Notify JS side so UI stays in sync
            webView.post {
                // muted is a Kotlin Boolean, so it lands in the script as a bare true or false
                // literal and needs no escaping.
                webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('nativeMuteToggle', {detail:{muted:$muted}}))",
                    null
                )
            }
        }
    }

    /**
     * Relays a call ended from the native call UI to the page
     */
    private val nativeCallEndReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "Native call end broadcast received")

            // Notify JS side so the active call view closes
            webView.post {
                webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('nativeCallEnd'))",
                    null
                )
            }
        }
    }

    /**
     * Closes the UI when the node has been stopped from its notification
     */
    private val nodeStoppedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "Node stopped from notification - closing UI")
            // Also drops the task from recents, so the closed UI cannot be reopened from there.
            finishAndRemoveTask()
        }
    }

    /** Forwards ScreenShareService lifecycle events into the WebView. */
    private val screenShareReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts without a state extra are ignored. A null error is left out of the event
            // detail.
            val state = intent?.getStringExtra("state") ?: return
            dispatchScreenShare(state, intent.getStringExtra("error"))
        }
    }

    /** Starts ScreenShareService once the system screen capture prompt returns. */
    private lateinit var screenCaptureLauncher: ActivityResultLauncher<Intent>

    /** True when a call was accepted natively before the page was ready - delivered in onPageFinished */
    private var pendingNativeAccept = false
    /**
     * Read only while pendingNativeAccept is true, and cleared once delivered.
     */
    private var pendingCallPeerID: String? = null
    private var pendingCallDomain: String? = null
    private var pendingCallType: String? = null

    /** True once the WebView has finished loading the UI - deep links can run instantly */
    private var webViewReady = false

    /** One-shot DM deep link waiting for webViewReady */
    private var pendingNavigatePeerID: String? = null
    private var pendingNavigateDomain: String? = null

    /** Pending WebView permission requests awaiting Android permission results */
    private val pendingPermissionRequests = ArrayList<PermissionRequest>()

    /** Volume up + volume down held together takes a screenshot for the page */
    private var volUpHeld = false
    private var volDownHeld = false
    /**
     * Keeps a chord to one screenshot. It resets when both keys are released or when the chord
     * forms again.
     */
    private var chordFired = false
    private val SCREENSHOT_HOLD_MS = 1000L

    /**
     * Rechecks both keys when it fires, so a capture needs both keys down for the whole
     * SCREENSHOT_HOLD_MS.
     */
    private val chordHold = Runnable {
        if (volUpHeld && volDownHeld && !chordFired) {
            chordFired = true
            captureScreenshot()
        }
    }

    /**
     * App is started
     * Creates the loading screen UI, sets up the WebView content and starts the BackendService foreground service
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        fileChooserLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val callback = fileChooserCallback
            // Cleared before answering, so onShowFileChooser never cancels a callback that has
            // already had its one answer.
            fileChooserCallback = null

            if (result.resultCode == RESULT_OK) {
                val data = result.data
                val uris: Array<Uri>? = when {
                    // A multi-select result puts every item in clipData, so that is checked first.
                    // A single pick arrives in data. A cancelled or empty result sends null, which
                    // WebView treats as no file chosen.
                    data?.clipData != null -> {
                        val clip = data.clipData!!
                        Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
                    }
                    data?.data != null -> arrayOf(data.data!!)
                    else -> null
                }
                callback?.onReceiveValue(uris)
            } else {
                callback?.onReceiveValue(null)
            }
        }

        // A MediaProjection may only run inside a foreground service on recent Android versions,
        // so the consent result code and data are handed to ScreenShareService instead of being
        // used here.
        screenCaptureLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode != RESULT_OK || result.data == null) {
                dispatchScreenShare("cancelled", null)
                return@registerForActivityResult
            }
            val svc = Intent(this, ScreenShareService::class.java).apply {
                putExtra("result_code", result.resultCode)
                putExtra("result_data", result.data)
            }
            try {
                // A start refused by the system is reported to the page as failed, with the
                // exception message.
                ContextCompat.startForegroundService(this, svc)
            } catch (e: Exception) {
                Log.e(TAG, "Could not start screen sharing: ${e.message}", e)
                dispatchScreenShare("failed", e.message ?: "could not start")
            }
        }

        webView = findViewById(R.id.webView)
        loadingView = findViewById(R.id.loadingView)
        loadingText = findViewById(R.id.loadingText)
        brandGroup = findViewById(R.id.brandGroup)

        /** Navy behind the status bar; insets keep the layout clear of the system bars */
        val root = findViewById<ViewGroup>(android.R.id.content)
        root.setBackgroundColor(Color.parseColor(STATUS_BAR_NAVY))
        applySystemBarInsets(root, applyTop = true, applyBottom = false)
        val content = root.getChildAt(0)
        applySystemBarInsets(content, applyTop = false, applyBottom = true, applyAll = false)
        setBarColorStatus(window, Color.parseColor(STATUS_BAR_NAVY))
        // Light status bar icons, to contrast with the navy background.
        WindowInsetsControllerCompat(window, window.decorView)
            .isAppearanceLightStatusBars = false

        // Runs first so splashStartMs is set before any page load can call finishSplash.
        startSplashProgress()

        installBackHandler()
        requestStartupPermissions()
        requestCallPermissions()

        // Configured before the receivers and intent handlers run, so anything they dispatch finds
        // the bridge and clients in place. No URL loads until the node is ready.
        setupWebView()
        val muteFilter = IntentFilter("com.nornero.MUTE_TOGGLE")
        val callEndFilter = IntentFilter("com.nornero.NATIVE_CALL_END")
        val nodeStoppedFilter = IntentFilter("com.nornero.NODE_STOPPED")
        val screenShareFilter = IntentFilter("com.nornero.app.SCREEN_SHARE_STATE")
        // Android 13 introduced the export flag and Android 14 requires it. With NOT_EXPORTED,
        // other apps cannot deliver these actions. Earlier versions register without the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(muteToggleReceiver, muteFilter, Context.RECEIVER_NOT_EXPORTED)
            registerReceiver(nativeCallEndReceiver, callEndFilter, Context.RECEIVER_NOT_EXPORTED)
            registerReceiver(nodeStoppedReceiver, nodeStoppedFilter, Context.RECEIVER_NOT_EXPORTED)
            registerReceiver(screenShareReceiver, screenShareFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(muteToggleReceiver, muteFilter)
            registerReceiver(nativeCallEndReceiver, callEndFilter)
            registerReceiver(nodeStoppedReceiver, nodeStoppedFilter)
            registerReceiver(screenShareReceiver, screenShareFilter)
        }

        // Check if activity was launched from an incoming call notification
        handleCallIntent(intent)

        // Check if launched from a DM notification
        handleDMIntent(intent)

        // Dismiss any incoming call notification still visible from the lock screen
        dismissCallNotification()

        // Starts the foreground service regardless of which path is taken so the notification always shows
        val serviceIntent = Intent(this, BackendService::class.java)
        // From Android 8 the service has to be started with startForegroundService, and it must
        // then call startForeground within the system's time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }

        /**
         * Background thread: waits for the node to be ready, then loads the portal into the WebView
         */
        Thread {
            runOnUiThread {
                loadingText.text = "Starting up..."
            }

            // Block until the node is ready
            val ready = Mobile.waitForReady()

            // When the node never becomes ready, the loading screen stays up with the failure text
            // and finishSplash never runs.
            if (ready) {
                // Hand the node the device's LAN address now that it is up
                publishLanAddress()

                val targetUrl = if (isTelevision()) TV_URL else PORTAL_URL
                runOnUiThread {
                    // loadUrl must be called on the UI thread, so it is posted there.
                    webView.loadUrl(targetUrl)
                    // Loading screen is hidden in onPageFinished, once the page has
                    // painted and the splash window has elapsed.
                }
            } else {
                runOnUiThread {
                    loadingText.text = "Failed to start. Please restart the app."
                }
            }
        }.start()
    }

    /**
     * Volume up + volume down held for SCREENSHOT_HOLD_MS captures a screenshot.
     * Not on televisions.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val up = event.keyCode == KeyEvent.KEYCODE_VOLUME_UP
        val down = event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
        // On televisions the volume keys pass through untouched.
        if ((up || down) && !isTelevision()) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    // A key held down produces repeats with a rising repeatCount, so only the
                    // first press counts. That first press still reaches super, so the volume
                    // changes once per key.
                    if (event.repeatCount == 0) {
                        if (up) volUpHeld = true else volDownHeld = true
                        // The timer starts when the second key goes down. For example, up is
                        // pressed, then down 300 ms later: the capture happens 1000 ms after down.
                        if (volUpHeld && volDownHeld) {
                            chordFired = false
                            handler.removeCallbacks(chordHold)
                            handler.postDelayed(chordHold, SCREENSHOT_HOLD_MS)
                        }
                    } else if (volUpHeld && volDownHeld) {
                        // Swallow key repeats while both keys are held
                        return true
                    }
                }
                KeyEvent.ACTION_UP -> {
                    if (up) volUpHeld = false else volDownHeld = false
                    // Releasing either key cancels a capture that has not fired yet.
                    handler.removeCallbacks(chordHold)
                    if (!volUpHeld && !volDownHeld) {
                        chordFired = false
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Captures the window and hands it to the page as a base64 PNG
     * through the chatnodeScreenshot event.
     */
    private fun captureScreenshot() {
        // The page is the only consumer of the image, so nothing is captured before it has loaded.
        if (!::webView.isInitialized || !webViewReady) return
        val root = window.decorView
        val w = root.width
        val h = root.height
        // Before layout the decor view measures 0×0, and createBitmap rejects a zero size.
        if (w <= 0 || h <= 0) return
        // ARGB_8888 uses 4 bytes per pixel. A 1080×2400 window needs 10,368,000 bytes.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val deliver: (Boolean) -> Unit = { ok ->
            // Encoding happens off the UI thread
            Thread {
                // Base64 output uses only letters, digits, '+', '/' and '=', so it can sit inside
                // the single-quoted JS string. NO_WRAP keeps out newlines, which a JS string
                // literal cannot hold. The PNG is lossless, so the quality value 100 has no
                // effect.
                val js = if (ok) {
                    val out = ByteArrayOutputStream()
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                    val b64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                    "window.dispatchEvent(new CustomEvent('chatnodeScreenshot', {detail: {png: '$b64'}}))"
                } else {
                    "window.dispatchEvent(new CustomEvent('chatnodeScreenshot', {detail: {error: 'Could not capture the screen'}}))"
                }
                // The bitmap is recycled on both paths and is never used again.
                bmp.recycle()
                runOnUiThread { webView.evaluateJavascript(js, null) }
            }.start()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // PixelCopy reads what the window has actually composited, so hardware-drawn
                // content is included. Its callback arrives on handler, and deliver moves the
                // encoding off the UI thread.
                PixelCopy.request(window, bmp, { result -> deliver(result == PixelCopy.SUCCESS) }, handler)
            } catch (e: Exception) {
                Log.e(TAG, "PixelCopy failed: ${e.message}", e)
                deliver(false)
            }
        } else {
            try {
                // Before Android 8 the view tree is drawn synchronously into the bitmap on the UI
                // thread.
                root.draw(Canvas(bmp))
                deliver(true)
            } catch (e: Exception) {
                deliver(false)
            }
        }
    }

    /**
     * Hands the device's current LAN IPv4 address to the node.
     * Looked up by reflection because older node builds lack setLANAddress.
     */
    private fun publishLanAddress() {
        // May be empty when currentLanAddress finds no suitable address, and it is passed to the
        // node as is.
        val ip = currentLanAddress()
        Log.d(TAG, "Publishing LAN address to node: '$ip'")
        try {
            // A static method on Mobile, hence the null receiver.
            Mobile::class.java.getMethod("setLANAddress", String::class.java).invoke(null, ip)
        } catch (e: NoSuchMethodException) {
            // A node build that predates LAN support
            Log.w(TAG, "Node .aar predates setLANAddress; local games cannot find an address")
        } catch (t: Throwable) {
            // Also catches errors thrown inside the node, which reflection wraps in
            // InvocationTargetException.
            Log.w(TAG, "setLANAddress failed: ${t.message}")
        }
    }

    /**
     * The device's LAN IPv4 address (e.g. 192.168.1.10), or "" when there is
     * no active network with a usable IPv4 address.
     */
    private fun currentLanAddress(): String {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager ?: return ""
        val network = cm.activeNetwork ?: return ""
        val link = cm.getLinkProperties(network) ?: return ""
        return link.linkAddresses
            .map { it.address }
            .filterIsInstance<Inet4Address>()
            .firstOrNull {
                !it.isLoopbackAddress && !it.isLinkLocalAddress && !it.isAnyLocalAddress
            }
            ?.hostAddress ?: ""
    }

    /**
     * The system bar colours, layout background and icon tints before
     * setSystemBars first changed them, restored by restoreSystemBars.
     */
    private var savedBars: SavedBars? = null

    private data class SavedBars(val status: Int, val nav: Int, val background: Drawable?,
                                 val lightStatus: Boolean, val lightNav: Boolean)

    /**
     * Applies a CSS colour to the status bar AND the bottom (gesture/nav)
     * bar, and to the layout background behind them.
     */
    private fun applySystemBars(hex: String) {
        /**
         * parseColor accepts forms such as "#1a2b3c" or "#ff1a2b3c" and throws on others, such as
         * "rgb(1,2,3)". A rejected colour changes nothing and leaves savedBars as it was.
         */
        val colour = try {
            Color.parseColor(hex)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "setSystemBars: bad colour '$hex'")
            return
        }
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        val content = findViewById<ViewGroup>(android.R.id.content)
        val root = content.getChildAt(0)

        /**
         * Only the first call records the state. Repeated calls with different colours still
         * restore what was there before the first one.
         */
        if (savedBars == null) {
            savedBars = SavedBars(
                getBarColorStatus(window),
                getBarColorNav(window),
                root?.background,
                controller.isAppearanceLightStatusBars,
                controller.isAppearanceLightNavigationBars
            )
        }

        setBarColorStatus(window, colour)
        setBarColorNav(window, colour)
        /**
         * Both the content frame and its child are painted. The frame shows in the inset strip,
         * and the child covers the rest.
         */
        content.setBackgroundColor(colour)
        root?.setBackgroundColor(colour)

        // Bar icons are always drawn light
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false
    }

    /** Undoes applySystemBars. No-op when nothing was applied. */
    private fun restoreSystemBars() {
        // Cleared first, so the next applySystemBars records a fresh state.
        val saved = savedBars ?: return
        savedBars = null
        setBarColorStatus(window, saved.status)
        setBarColorNav(window, saved.nav)
        val content = findViewById<ViewGroup>(android.R.id.content)
        // Navy is restored here, matching onCreate, because SavedBars does not hold the content
        // frame's own background.
        content.setBackgroundColor(Color.parseColor(STATUS_BAR_NAVY))
        // The child's saved background may be null and is restored as null.
        content.getChildAt(0)?.background = saved.background
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = saved.lightStatus
        controller.isAppearanceLightNavigationBars = saved.lightNav
    }


    /**
     * Detect if the device is an Android TV otherwise must be a mobile device
     */
    private fun isTelevision(): Boolean {
        // Checks the UI mode first and then the leanback feature, because either one alone marks a
        // television.
        val uiModeType = resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK
        if (uiModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) return true
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    /**
     * Handles call accepts and DM notification taps when the activity is already running
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent is not called, so getIntent() still returns the launch intent. The new intent
        // is handled directly here.
        intent?.let {
            handleCallIntent(it)
            handleDMIntent(it)
        }
        // Dismiss any incoming call notification that might still be in the drawer
        dismissCallNotification()
    }

    /**
     * Re-publishes the LAN address, which may have changed while the app was in the background
     */
    override fun onResume() {
        super.onResume()
        // Before the page first loads, the startup thread publishes the address itself.
        if (webViewReady) {
            publishLanAddress()
        }
        // AndroidBridge.isAppInForeground reads this value back.
        BackendService.appInForeground = true
        if (::webView.isInitialized) {
            // resumeTimers and pauseTimers apply to every WebView in the process, and they are
            // paired across onResume and onPause.
            webView.resumeTimers()
            webView.onResume()
        }
        // In case the task was resumed from an incoming call notification
        // such as from after answering call and reopening task via recents
        dismissCallNotification()

        // Resume a pending APK install once the user returns from the install-permission settings
        val pendingPath = pendingInstallApkPath
            ?: getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_PENDING_APK, null)
        if (pendingPath != null) {
            // Both copies are cleared before the check. Returning from settings without granting
            // drops the install instead of asking again on every resume.
            pendingInstallApkPath = null
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().remove(KEY_PENDING_APK).apply()
            // canRequestPackageInstalls exists from Android 8. Earlier versions are not checked
            // here.
            val canInstall = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                packageManager.canRequestPackageInstalls()
            } else {
                true
            }
            if (canInstall) {
                performInstallApk(pendingPath)
            }
        }
    }

    private fun requestInstallApk(path: String) {
        val file = File(path)
        // A missing file is only logged. The page gets no result.
        if (!file.exists()) {
            Log.e(TAG, "APK file not found: $path")
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            Log.d(TAG, "Install permission not granted, requesting...")
            // Stored in memory and in preferences before leaving for settings. onResume picks it
            // up when the user returns.
            pendingInstallApkPath = path
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(KEY_PENDING_APK, path).apply()
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
            return
        }

        performInstallApk(path)
    }

    private fun performInstallApk(path: String) {
        val file = File(path)
        if (!file.exists()) {
            Log.e(TAG, "APK file not found: $path")
            return
        }

        // Cleared here as well, because this method can also be reached directly from
        // requestInstallApk.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().remove(KEY_PENDING_APK).apply()

        // The authority must match the provider's declared authority, and the file must lie under
        // one of its configured paths. Otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Opens the installer as a fresh task of its own.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(intent)
        Log.d(TAG, "Install intent launched for $path")
    }

    private fun dismissCallNotification() {
        val nm = getSystemService(NotificationManager::class.java)
        // Only the incoming-call notification is cancelled. Other notifications stay.
        nm?.cancel(AppNotificationHandler.CALL_NOTIFICATION_ID)
    }

    /**
     * Handles a call accepted from the native incoming-call UI
     */
    private fun handleCallIntent(intent: Intent) {
        if (!intent.getBooleanExtra("native_call_accept", false)) return
        Log.d(TAG, "Call accepted from native incoming-call UI")

        // Missing extras become empty strings, and the call type defaults to "audio".
        val callerPeerID = intent.getStringExtra("sender_peer_id") ?: ""
        val callerDomain = intent.getStringExtra("sender_domain") ?: ""
        val callType = intent.getStringExtra("call_type") ?: "audio"

        // Removed so that handleDMIntent, which runs next on the same intent, does not also act on
        // it.
        intent.removeExtra("native_call_accept")
        intent.removeExtra("sender_peer_id")
        intent.removeExtra("sender_domain")
        intent.removeExtra("call_type")

        showOverLockScreen()

        // If the page is already loaded, dispatch the accept-call event immediately.
        // Otherwise stash the values and fire once onPageFinished confirms the page is ready
        if (webViewReady) {
            triggerWebViewAcceptCall(callerPeerID, callerDomain, callType)
        } else {
            // Only one accept can wait. A second accept before the page loads replaces the first.
            pendingNativeAccept = true
            pendingCallPeerID = callerPeerID
            pendingCallDomain = callerDomain
            pendingCallType = callType
        }
    }

    private fun showOverLockScreen() {
        // Kept until clearLockScreenFlags runs when the call ends.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }

        val km = getSystemService(KeyguardManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && km != null) {
            // On a secure lock screen this asks the user to authenticate. The outcome is not
            // observed.
            km.requestDismissKeyguard(this, null)
        }
    }

    /**
     * Dispatches the 'chatnode_native_call_accept' event to the WebView
     */
    private fun triggerWebViewAcceptCall(peerID: String, domain: String, callType: String) {
        // Escape for use inside single-quoted JS strings
        fun esc(s: String) = s.replace("\\", "\\\\").replace("'", "\\'")
        // esc doubles backslashes first and then escapes single quotes, so a'b becomes a\'b.
        val js = """
            (function() {
                window.dispatchEvent(new CustomEvent('chatnode_native_call_accept', {
                    detail: { peerID: '${esc(peerID)}', domain: '${esc(domain)}', callType: '${esc(callType)}' }
                }));
            })();
        """.trimIndent()
        // evaluateJavascript must run on the UI thread.
        runOnUiThread {
            webView.evaluateJavascript(js, null)
        }
    }

    /**
     * If MainActivity was launched from a DM notification tap, extract
     * sender info so we can navigate to that conversation once the WebView loads
     */
    private fun handleDMIntent(intent: Intent) {
        if (intent.getBooleanExtra("native_call_accept", false)) return

        // Without a sender_peer_id the intent is not a DM tap.
        val senderPeerID = intent.getStringExtra("sender_peer_id") ?: return
        val senderDomain = intent.getStringExtra("sender_domain") ?: ""
        Log.d(TAG, "Notification tap: navigating to DM with $senderDomain ($senderPeerID)")

        // Stripped so that handling the same Intent object again causes no second navigation.
        intent.removeExtra("sender_peer_id")
        intent.removeExtra("sender_domain")

        // Navigate now if the page is loaded, otherwise once onPageFinished runs
        if (webViewReady) {
            navigateToConversation(senderPeerID, senderDomain)
        } else {
            // A later tap before the page loads replaces an earlier one, so only the latest
            // conversation opens.
            pendingNavigatePeerID = senderPeerID
            pendingNavigateDomain = senderDomain
        }
    }

    /**
     * Stores the conversation to open in localStorage for the page to pick up
     */
    private fun navigateToConversation(peerID: String, domain: String) {
        // Without a domain, the label is the first 12 characters of the peer ID plus "...". For
        // example, "a1b2c3d4e5f6g7h8" becomes "a1b2c3d4e5f6...".
        val name = if (domain.isNotEmpty()) domain else "${peerID.take(12)}..."
        // Backslashes are escaped before quotes. Otherwise the backslashes added for quotes would
        // be doubled again.
        val safePeerID = peerID.replace("\\", "\\\\").replace("\"", "\\\"")
        val safeName = name.replace("\\", "\\\\").replace("\"", "\\\"")

        // No event is dispatched. The two keys take effect only when the page reads them.
        val js = """
            (function() {
                localStorage.setItem('chatnode_selected_peer', JSON.stringify({
                    id: "$safePeerID",
                    domain: "$safeName"
                }));
                localStorage.setItem('chatnode_navigate', 'messages');
            })();
        """.trimIndent()

        runOnUiThread {
            webView.evaluateJavascript(js, null)
        }
    }

    /**
     * Asks for microphone and camera, and on Android 13+ for POST_NOTIFICATIONS,
     * which is needed before the app can show any notification
     */
    private fun requestStartupPermissions() {
        if (isTelevision()) {
            Log.d(TAG, "Television: skipping startup permission prompts")
            return
        }
        val needed = buildList {
            addAll(ALL_MEDIA_PERMISSIONS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }.filter {
            // Already granted permissions are dropped, so no dialog appears when nothing is
            // missing.
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (needed.isNotEmpty()) {
            Log.d(TAG, "Requesting startup permissions: $needed")
            ActivityCompat.requestPermissions(this, needed.toTypedArray(), PERMISSION_REQUEST_CODE)
        }
    }

    /**
     * Prompts for what incoming calls need on the lock screen: the full-screen intent
     * permission on Android 14+, and extra permissions on MIUI (Xiaomi, POCO, Redmi)
     */
    private fun requestCallPermissions() {
        if (isTelevision()) {
            Log.d(TAG, "Television: skipping call permission prompts")
            return
        }
        // Android 14+ - prompt for full-screen intent permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val nm = getSystemService(NotificationManager::class.java)
            // While this permission is missing, the dialog returns early and the manufacturer
            // prompt below waits for a later launch.
            if (!nm.canUseFullScreenIntent()) {
                AlertDialog.Builder(this)
                    .setTitle("Enable Incoming Calls")
                    .setMessage(
                        "To show incoming calls when your screen is off or locked, " +
                        "Chatnode needs the \"Full-screen notifications\" permission.\n\n" +
                        "Tap Enable below and toggle the switch ON."
                    )
                    .setPositiveButton("Enable") { _, _ ->
                        val intent = Intent(
                            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:$packageName")
                        )
                        startActivity(intent)
                    }
                    .setNegativeButton("Not Now", null)
                    .setCancelable(true)
                    .show()
                return
            }
        }

        // MIUI-specific - prompt for Lock screen show + Open new windows in background (once only)
        val manufacturer = Build.MANUFACTURER.lowercase()
        if (manufacturer != "xiaomi" && manufacturer != "poco" && manufacturer != "redmi") return

        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // The flag is written before the dialog is shown, so the dialog appears at most once, even
        // if dismissed.
        if (prefs.getBoolean("miui_lockscreen_permission_shown", false)) return
        prefs.edit().putBoolean("miui_lockscreen_permission_shown", true).apply()

        AlertDialog.Builder(this)
            .setTitle("Enable Incoming Calls")
            .setMessage(
                "To receive calls when your screen is off, tap \"Other permissions\" " +
                        "and enable:\n\n" +
                        "\u2022 Show on Lock screen\n" +
                        "\u2022 Open new windows while running in the background\n" +
                        "\u2022 Display pop-up windows"
            )
            .setPositiveButton("Open Settings") { _, _ ->
                openMiuiPermissionEditor()
            }
            .setNegativeButton("Not Now", null)
            .setCancelable(true)
            .show()
    }

    /**
     * Try to navigate directly to this app's MIUI permission page
     * using the MIUI-internal intent. Two class names are tried,
     * then it falls back to the generic app details page
     */
    private fun openMiuiPermissionEditor() {
        // A missing component makes startActivity throw, which moves on to the next attempt.
        try {
            Intent("miui.intent.action.APP_PERM_EDITOR").apply {
                setClassName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity"
                )
                putExtra("extra_pkgname", packageName)
                startActivity(this)
            }
        } catch (_: Exception) {
            try {
                Intent("miui.intent.action.APP_PERM_EDITOR").apply {
                    setClassName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.permissions.AppPermissionsEditorActivity"
                    )
                    putExtra("extra_pkgname", packageName)
                    startActivity(this)
                }
            } catch (_: Exception) {
                // Final fallback - generic app info page
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:$packageName")
                }
                startActivity(intent)
            }
        }
    }

    /**
     * Clears lock screen settings that were set so the call screen can turn on
     */
    private fun clearLockScreenFlags() {
        // Reverses exactly what showOverLockScreen set.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false)
            setTurnScreenOn(false)
        } else {
            @Suppress("DEPRECATION")
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
    }

    private var previousAudioMode = AudioManager.MODE_NORMAL
    private var audioFocusRequest: AudioFocusRequest? = null

    private fun configureAudioForCall() {
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Recorded here and restored by resetAudioAfterCall.
        previousAudioMode = am.mode
        // With communication mode and the voice-call stream, the volume keys adjust call volume
        // during the call.
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            // Transient focus asks other audio to pause for the call. The same request object is
            // needed later to abandon it.
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .build()
            am.requestAudioFocus(audioFocusRequest!!)
        } else {
            @Suppress("DEPRECATION")
            am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }
        Log.d(TAG, "Audio configured for call (mode=MODE_IN_COMMUNICATION)")
    }

    private fun resetAudioAfterCall() {
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.mode = previousAudioMode
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let { am.abandonAudioFocusRequest(it) }
            audioFocusRequest = null
        } else {
            @Suppress("DEPRECATION")
            am.abandonAudioFocus(null)
        }
        Log.d(TAG, "Audio reset after call")
    }

    /**
     * Animates the splash progress bar over SPLASH_DURATION_MS
     */
    private fun startSplashProgress() {
        // Without the bar, splashStartMs stays 0, so finishSplash sees a large elapsed time and
        // fades in at once.
        val bar = findViewById<ProgressBar>(R.id.loadingProgress) ?: return
        splashStartMs = SystemClock.elapsedRealtime()
        splashAnimator = ObjectAnimator.ofInt(bar, "progress", 0, 1000).apply {
            duration = SPLASH_DURATION_MS
            // Starts fast and slows toward the end.
            interpolator = DecelerateInterpolator(1.4f)
            start()
        }
    }

    /**
     * Waits for page load PLUS the full splash window, then cross-fades the WebView over the loading overlay. Never shorter, never abrupt
     */
    private fun finishSplash() {
        // onPageFinished fires on every load, but the fade runs only once.
        if (splashFinished) return
        splashFinished = true
        val elapsed = SystemClock.elapsedRealtime() - splashStartMs
        // For example, a page done 700 ms after the start waits 1300 ms more. One done after 2500
        // ms waits 0 ms.
        val remaining = (SPLASH_DURATION_MS - elapsed).coerceAtLeast(0L)
        handler.postDelayed({
            // Alpha goes to 0 before the view becomes visible, so the page does not flash in at
            // full opacity.
            webView.alpha = 0f
            webView.visibility = View.VISIBLE
            webView.animate().alpha(1f).setDuration(320).start()
            loadingView.animate()
                .alpha(0f)
                .setDuration(280)
                .withEndAction {
                    loadingView.visibility = View.GONE
                    // Reset so the overlay is opaque if it is ever shown again.
                    loadingView.alpha = 1f
                }
                .start()
        }, remaining)
    }

    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            // DOM storage is required for the localStorage writes in navigateToConversation.
            domStorageEnabled = true
            // Lets call media play without a tap on the page.
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        if (isTelevision()) {
            // Focus lets D-pad input reach the page on televisions.
            webView.isFocusable = true
            webView.isFocusableInTouchMode = true
            webView.requestFocus()
        }

        // Every @JavascriptInterface method becomes callable from any page in this WebView. The
        // calls arrive on a WebView background thread, which is why most methods post to the UI
        // thread.
        webView.addJavascriptInterface(AndroidBridge(), "AndroidBridge")

        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            try {
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
                val request = DownloadManager.Request(Uri.parse(url)).apply {
                    setMimeType(mimeType)
                    setTitle(fileName)
                    setDescription("Downloading from ChatNode")
                    setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    )
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                    addRequestHeader("User-Agent", userAgent)
                    // The page's cookies are forwarded so DownloadManager's separate request
                    // carries the same session.
                    val cookies = CookieManager.getInstance().getCookie(url)
                    if (cookies != null) {
                        addRequestHeader("Cookie", cookies)
                    }
                }

                val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
                Toast.makeText(this, "Downloading $fileName", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Log.e(TAG, "Download failed: ${e.message}", e)
                Toast.makeText(this, "Download failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The fade is scheduled before webViewReady is set. Pending work below is
                // delivered on the first load after it was stored.
                finishSplash()
                webViewReady = true
                if (pendingNativeAccept) {
                    pendingNativeAccept = false
                    // A pending call accept is delivered before a pending DM navigation.
                    triggerWebViewAcceptCall(
                        pendingCallPeerID ?: "",
                        pendingCallDomain ?: "",
                        pendingCallType ?: "audio"
                    )
                    pendingCallPeerID = null
                    pendingCallDomain = null
                    pendingCallType = null
                }
                // Fire the one-shot DM navigate from a notification tap.
                val navPeerID = pendingNavigatePeerID
                val navDomain = pendingNavigateDomain
                if (navPeerID != null) {
                    pendingNavigatePeerID = null
                    pendingNavigateDomain = null
                    navigateToConversation(navPeerID, navDomain ?: "")
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Page console output goes to logcat under ChatnodeWeb. Returning true stops WebView
            // from logging the same message again.
            override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
                val line = "${msg.message()}  (${msg.sourceId()}:${msg.lineNumber()})"
                when (msg.messageLevel()) {
                    ConsoleMessage.MessageLevel.ERROR -> Log.e("ChatnodeWeb", line)
                    ConsoleMessage.MessageLevel.WARNING -> Log.w("ChatnodeWeb", line)
                    else -> Log.d("ChatnodeWeb", line)
                }
                return true
            }

            private var fullscreenView: View? = null
            private var fullscreenCallback: CustomViewCallback? = null
            private var originalOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // Only one fullscreen view at a time. A second one is declined at once through its
                // callback.
                if (fullscreenView != null) {
                    // Already showing a fullscreen view - decline this one
                    callback.onCustomViewHidden()
                    return
                }
                fullscreenView = view
                fullscreenCallback = callback

                // Saved so onHideCustomView can put back whatever orientation was set before,
                // including a page lock.
                @Suppress("DEPRECATION")
                originalOrientation = requestedOrientation

                val decorView = window.decorView as ViewGroup
                // Added to the decor view so it covers the whole window, above the layout.
                decorView.addView(view, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ))

                // Lock to landscape for video
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

                // Hide system bars for true fullscreen
                WindowCompat.setDecorFitsSystemWindows(window, false)
                val controller = WindowInsetsControllerCompat(window, window.decorView)
                controller.hide(WindowInsetsCompat.Type.systemBars())
                controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }

            override fun onHideCustomView() {
                // A hide with nothing shown is ignored.
                val view = fullscreenView ?: return
                val decorView = window.decorView as ViewGroup
                decorView.removeView(view)
                fullscreenView = null

                // Tells WebView the fullscreen view is gone so it can restore its inline player.
                fullscreenCallback?.onCustomViewHidden()
                fullscreenCallback = null

                // Restore original orientation
                @Suppress("DEPRECATION")
                requestedOrientation = originalOrientation

                // Restore system bars
                WindowCompat.setDecorFitsSystemWindows(window, true)
                WindowInsetsControllerCompat(window, window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Handled on the UI thread, where pendingPermissionRequests is also read, so the
                // list needs no locking.
                runOnUiThread {
                    handleWebViewPermissionRequest(request)
                }
            }

            // WebView allows one open chooser. An unanswered earlier callback is cancelled with
            // null before being replaced.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Cancel any previous callback
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback

                // The page's accept types and multiple flag come through createIntent. Without
                // params, any openable file is offered.
                val intent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }
                return try {
                    fileChooserLauncher.launch(intent)
                    true
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to launch file chooser: ${e.message}")
                    // Returning false tells WebView the chooser was not shown, so the callback is
                    // dropped here too.
                    fileChooserCallback = null
                    false
                }
            }
        }
    }

    /**
     * Only mic and camera map to Android permissions. A request for other resources alone is
     * granted at once.
     */
    private fun handleWebViewPermissionRequest(request: PermissionRequest) {
        Log.d(TAG, "WebView permission request: ${request.resources.joinToString()}")

        val androidPermsNeeded = mutableListOf<String>()

        for (resource in request.resources) {
            when (resource) {
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> {
                    androidPermsNeeded.add(Manifest.permission.RECORD_AUDIO)
                }
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> {
                    androidPermsNeeded.add(Manifest.permission.CAMERA)
                }
            }
        }

        val stillNeeded = androidPermsNeeded.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (stillNeeded.isEmpty()) {
            Log.d(TAG, "All permissions already granted, granting to WebView")
            // Grants every requested resource, not only mic and camera.
            request.grant(request.resources)
        } else {
            Log.d(TAG, "Need permissions: $stillNeeded, queuing WebView request")
            pendingPermissionRequests.add(request)
            ActivityCompat.requestPermissions(
                this,
                stillNeeded.toTypedArray(),
                PERMISSION_REQUEST_CODE
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Reports the current permission state, not grantResults, so a partial grant counts as
        // denied when LoraBle.hasPermission says so.
        if (requestCode == LORA_BLE_PERMISSION_CODE) {
            dispatchLoraBle(
                if (LoraBle.hasPermission(this)) "granted" else "denied"
            )
            return
        }

        if (requestCode != PERMISSION_REQUEST_CODE) return

        Log.d(TAG, "Permission results: ${permissions.zip(grantResults.toList())}")

        val grantedAndroidPerms = mutableSetOf<String>()
        permissions.forEachIndexed { i, perm ->
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                grantedAndroidPerms.add(perm)
            }
        }

        // The current state is re-read because grantResults covers only this round's prompt and is
        // empty when the prompt was interrupted. For example, a camera grant from earlier still
        // counts for a request whose dialog only asked for the mic.
        for (perm in ALL_MEDIA_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED) {
                grantedAndroidPerms.add(perm)
            }
        }

        // Copied and cleared first, so every queued request is answered exactly once, including
        // ones queued behind an earlier prompt.
        val pending = pendingPermissionRequests.toList()
        pendingPermissionRequests.clear()

        // On this path only mic and camera can be granted. Any other resource in a queued request
        // is left out.
        for (request in pending) {
            val allowed = mutableListOf<String>()
            for (resource in request.resources) {
                when (resource) {
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> {
                        if (grantedAndroidPerms.contains(Manifest.permission.RECORD_AUDIO)) {
                            allowed.add(resource)
                        }
                    }
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> {
                        if (grantedAndroidPerms.contains(Manifest.permission.CAMERA)) {
                            allowed.add(resource)
                        }
                    }
                }
            }

            if (allowed.isNotEmpty()) {
                Log.d(TAG, "Granting WebView resources: $allowed")
                request.grant(allowed.toTypedArray())
            } else {
                Log.d(TAG, "Denying WebView permission request - no permissions granted")
                request.deny()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        BackendService.appInForeground = false
        // During a call the WebView keeps running in the background, so its page stays live.
        if (callInProgress) {
            // Keep WebView fully active during calls so gomobile callbacks keep firing
            return
        }
        if (::webView.isInitialized) {
            webView.onPause()
            // Pauses timers for every WebView in the process.
            webView.pauseTimers()
        }
    }

    override fun onDestroy() {
        BackendService.appInForeground = false
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so each call is wrapped on its own.
        try { unregisterReceiver(muteToggleReceiver) } catch (_: Exception) {}
        try { unregisterReceiver(nativeCallEndReceiver) } catch (_: Exception) {}
        try { unregisterReceiver(nodeStoppedReceiver) } catch (_: Exception) {}
        try { unregisterReceiver(screenShareReceiver) } catch (_: Exception) {}
        webView.destroy()
        super.onDestroy()
    }

    /** The app's preferences file, also holding the one-time MIUI prompt flag. */
    private val PREFS_NAME = "chatnode_prefs"
    private val KEY_PENDING_APK = "pending_install_apk_path"

    /**
     * JavaScript interface exposed to the page as AndroidBridge
     */
    private inner class AndroidBridge {

        /**
         * Locks the screen to landscape
         */
        @JavascriptInterface
        fun lockLandscape() {
            runOnUiThread {
                // Bridge calls arrive off the UI thread, and requestedOrientation must be set on
                // it.
                @Suppress("DEPRECATION")
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }

        /**
         * Recolours the system bars (status bar + bottom gesture bar) to
         * match a JS-chosen colour.
         */
        @JavascriptInterface
        fun setSystemBars(hex: String) {
            runOnUiThread { applySystemBars(hex) }
        }

        /** Returns the status and nav bars to the portal's navy default. */
        @JavascriptInterface
        fun resetSystemBars() {
            runOnUiThread { restoreSystemBars() }
        }

        /**
         * Start sharing the screen - asks Android's consent dialog, then
         * runs ScreenShareService.
         *
         * Reports to the page through chatnodeScreenShare events:
         * started, cancelled and failed.
         */
        @JavascriptInterface
        fun startScreenShare() {
            runOnUiThread {
                // A second start while sharing only re-reports "started" and shows no new consent
                // dialog.
                if (ScreenShareService.running) {
                    // Already sharing - report state, ask nothing.
                    dispatchScreenShare("started", null)
                    return@runOnUiThread
                }
                try {
                    val mpm = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                    // The system shows its consent dialog every time. The answer arrives in
                    // screenCaptureLauncher.
                    screenCaptureLauncher.launch(mpm.createScreenCaptureIntent())
                } catch (e: Exception) {
                    Log.e(TAG, "Screen capture prompt failed: ${e.message}", e)
                    dispatchScreenShare("failed", e.message ?: "could not ask to record the screen")
                }
            }
        }

        /** Asks for the Bluetooth permissions. */
        @JavascriptInterface
        fun loraBleRequestPermission() {
            runOnUiThread {
                if (LoraBle.hasPermission(this@MainActivity)) {
                    dispatchLoraBle("granted")
                    return@runOnUiThread
                }
                // The answer arrives in onRequestPermissionsResult under LORA_BLE_PERMISSION_CODE.
                ActivityCompat.requestPermissions(
                    this@MainActivity, LoraBle.permissions(), LORA_BLE_PERMISSION_CODE
                )
            }
        }

        /** Asks the user to turn Bluetooth on (the system dialog). */
        @JavascriptInterface
        fun loraBleEnable() {
            runOnUiThread {
                try {
                    // Throws when no activity handles the request or, on Android 12+, when the
                    // Bluetooth connect permission is missing.
                    startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                } catch (e: Exception) {
                    // Fall back to the Bluetooth settings page
                    try { startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }
                    catch (_: Exception) {}
                }
            }
        }

        @JavascriptInterface
        fun stopScreenShare() {
            if (!ScreenShareService.running) return
            runOnUiThread {
                // The stop is sent as an action to the running service, not through stopService.
                startService(
                    Intent(this@MainActivity, ScreenShareService::class.java)
                        .setAction("com.nornero.app.SCREEN_SHARE_STOP")
                )
            }
        }

        /** Releases the orientation lock. */
        @JavascriptInterface
        fun unlockOrientation() {
            runOnUiThread {
                @Suppress("DEPRECATION")
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }

        /**
         * Dismisses the incoming call notification - may be called from the WebView
         * when the remote party cancels before the call connects.
         */
        @JavascriptInterface
        fun dismissCallNotification() {
            this@MainActivity.dismissCallNotification()
        }

        /**
         * Called from JS when the call ends (by either party)
         */
        @JavascriptInterface
        fun onCallEnded() {
            // Lock-screen flags are cleared first, then the audio mode and focus are restored.
            runOnUiThread { clearLockScreenFlags(); resetAudioAfterCall() }
        }

        /**
         * Called from JS when a P2P call connects. Configures the audio mode for communication
         * so the volume keys control STREAM_VOICE_CALL.
         */
        @JavascriptInterface
        fun onCallStarted() {
            runOnUiThread { configureAudioForCall() }
        }

        @JavascriptInterface
        fun isAppInForeground(): Boolean = BackendService.appInForeground

        /**
         * Hands a web link to Android, which opens it in whatever app
         * has claimed it, as if it had been tapped in any other app.
         *
         * Only http and https links: this never opens app-specific schemes.
         *
         * @return true when the link was handed off
         */
        @JavascriptInterface
        fun openUrl(url: String): Boolean {
            val uri = try {
                Uri.parse(url)
            } catch (e: Exception) {
                return false
            }
            // The scheme is compared exactly, so "HTTPS" in capitals or a relative string with no
            // scheme returns false.
            if (uri.scheme != "http" && uri.scheme != "https") return false
            return try {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // True means the start was posted to the UI thread, before the activity actually
                // opens.
                runOnUiThread { startActivity(intent) }
                true
            } catch (e: Exception) {
                Log.e(TAG, "openUrl failed: ${e.message}")
                false
            }
        }

        /** Install a downloaded APK - prompts the user via the package installer. */
        @JavascriptInterface
        fun installApk(path: String) {
            Log.d(TAG, "installApk called with path: $path")
            runOnUiThread { requestInstallApk(path) }
        }

        /**
         * Open any other downloaded file in the appropriate app via FileProvider.
         * Returns false when nothing on the device can handle that file type.
         */
        @JavascriptInterface
        fun openFile(path: String): Boolean {
            Log.d(TAG, "openFile called with path: $path")

            val file = File(path)
            if (!file.exists()) {
                Log.e(TAG, "openFile: not found: $path")
                return false
            }

            // APKs go through the install flow instead
            if (file.extension.equals("apk", ignoreCase = true)) {
                runOnUiThread { requestInstallApk(path) }
                return true
            }

            return try {
                // FileProvider URI - the only kind of file URI Android will
                // hand to another app.
                val uri = FileProvider.getUriForFile(
                    this@MainActivity, "$packageName.fileprovider", file
                )

                // Ask the content provider what this file is. Fall back
                // to the extension, then to the catch-all wildcard.
                val mime = contentResolver.getType(uri)
                    ?: MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(file.extension.lowercase())
                    ?: "*/*"

                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, mime)
                    // Without this flag the receiving app is refused the URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                // Check before launching rather than relying on the chooser
                // to report failure - createChooser always "succeeds".
                if (intent.resolveActivity(packageManager) == null) {
                    Log.w(TAG, "openFile: no app can handle $mime")
                    return false
                }

                val chooser = Intent.createChooser(intent, "Open with").apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                runOnUiThread { startActivity(chooser) }
                true
            } catch (e: Exception) {
                Log.e(TAG, "openFile failed: ${e.message}")
                false
            }
        }

        /**
         * Launch the ongoing-call screen from JS.
         */
        @JavascriptInterface
        fun launchOngoingCall(callerName: String, callType: String, isInitiator: Boolean) {
            Log.d(TAG, "launchOngoingCall: $callerName, $callType, initiator=$isInitiator")
            // Set before the call screen opens, because opening it sends this activity to onPause,
            // which must see the flag to keep the WebView running.
            callInProgress = true
            startActivity(Intent(this@MainActivity, OngoingCallActivity::class.java).apply {
                putExtra("caller_name", callerName)
                putExtra("call_type", callType)
                putExtra("is_initiator", isInitiator)
            })
        }

        /**
         * Dismiss the ongoing-call screen from JS (call ended by either party).
         */
        @JavascriptInterface
        fun dismissOngoingCall() {
            Log.d(TAG, "dismissOngoingCall")
            // The WebView is not paused now. The next onPause pauses it.
            callInProgress = false
            sendBroadcast(Intent("com.nornero.DISMISS_ONGOING_CALL").apply {
                // The package restricts delivery to this app.
                `package` = packageName
            })
        }

        /**
         * Like dismissOngoingCall, but passes the call outcome along.
         */
        @JavascriptInterface
        fun dismissOngoingCallWith(outcome: String) {
            Log.d(TAG, "dismissOngoingCallWith: $outcome")
            callInProgress = false
            sendBroadcast(Intent("com.nornero.DISMISS_ONGOING_CALL").apply {
                `package` = packageName
                putExtra("outcome", outcome)
            })
        }

        /**
         * Restarts the app: stops BackendService and asks RestartReceiver
         * to relaunch, passing this process's pid.
         */
        @JavascriptInterface
        fun restartApp() {
            Log.d(TAG, "restartApp requested")
            runOnUiThread {
                try {
                    stopService(Intent(this@MainActivity, BackendService::class.java))
                    val intent = Intent(this@MainActivity, RestartReceiver::class.java)
                    intent.action = "com.nornero.app.ACTION_RESTART"
                    // The current process id travels with the broadcast.
                    intent.putExtra("pid", android.os.Process.myPid())
                    sendBroadcast(intent)
                } catch (e: Exception) {
                    Log.e(TAG, "restartApp failed: ${e.message}", e)
                    Toast.makeText(this@MainActivity,
                        "Could not restart automatically - please close and reopen ChatNode",
                        Toast.LENGTH_LONG).show()
                }
            }
        }

        /**
         * Plays the nudge sound effect
         */
        @JavascriptInterface
        fun playNudgeSound() {
            Log.d(TAG, "playNudgeSound")
            runOnUiThread {
                try {
                    // create returns null when the player cannot be prepared, and then nothing
                    // plays.
                    MediaPlayer.create(this@MainActivity, R.raw.nudge)?.apply {
                        setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                        )
                        // Each call creates and releases its own player, so overlapping nudges
                        // play together.
                        setOnCompletionListener { it.release() }
                        start()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to play nudge sound", e)
                }
            }
        }
    }

    /** Forwards ScreenShareService lifecycle events to the page. */
    private fun dispatchScreenShare(state: String, error: String?) {
        // JSONObject serialises to a valid JS object literal with escaped strings, so the error
        // text may hold quotes.
        val detail = JSONObject().apply {
            put("state", state)
            if (error != null) put("error", error)
        }
        runOnUiThread {
            // Results can arrive before onCreate has assigned webView. They are dropped in that
            // case.
            if (!::webView.isInitialized) return@runOnUiThread
            webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('chatnodeScreenShare', {detail: $detail}))",
                null
            )
        }
    }

    /** Forwards the Bluetooth LoRa permission outcome to the page. */
    private fun dispatchLoraBle(permission: String) {
        val detail = JSONObject().apply { put("permission", permission) }
        runOnUiThread {
            if (!::webView.isInitialized) return@runOnUiThread
            webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('chatnodeLoraBle', {detail: $detail}))",
                null
            )
        }
    }

    /**
     * Routes the Back press to the page first (window.chatnodeHandleBack), then
     * to WebView history. On a television it finally closes the activity;
     * elsewhere nothing further happens.
     *
     * WebView.goBack() alone is not enough for the SPA: its in-app navigation
     * mostly uses history.replaceState(), so canGoBack() can stay false
     * however deep the user has navigated.
     */
    private fun installBackHandler() {
        // Always enabled, so Back never reaches the system's default handling. On phones at the
        // page root it does nothing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // window.chatnodeHandleBack() returns true when the SPA consumed the press,
                // false when at its own root.
                val script = "(function(){try{return window.chatnodeHandleBack ? " +
                        "(window.chatnodeHandleBack() ? 'handled' : 'no') : 'absent';}catch(e){return 'absent'}})()"
                webView.evaluateJavascript(script) { result ->
                    val verdict = result?.trim('"')
                    when {
                        verdict == "handled" -> Unit
                        webView.canGoBack() -> webView.goBack()
                        isTelevision() -> finish()
                    }
                }
            }
        })
    }
}
