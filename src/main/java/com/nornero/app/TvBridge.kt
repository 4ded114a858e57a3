/*
 * Runs the Android TV side of the node link, used only when the device reports itself as a
 * television. Every node call goes through a reflection cache over `Mobile` that swallows
 * failures. `start` waits for the node and announces the device, then publishes its LAN address
 * and app list and registers a package watcher. It then polls `tvNextCommand` twice a second on
 * one daemon thread, and `handle` dispatches each JSON command to a helper that reports back
 * through `tvCommandResult`. Installs finish later, because the PackageInstaller outcome arrives
 * as a broadcast to `TvInstallReceiver`, which can report through `installResult`.
 */
package com.nornero.app

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Method
import java.net.Inet4Address
import mobile.Mobile
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reverse bridge: on Android TV the chatnode app acts as the node's client. It publishes TV facts
 * (is-television, installed apps) to the node's TV-remote store and drains commands issued from the
 * node (launch an app, install an APK, …), executing them on the device.
 *
 * The gomobile `.aar` may be built before the TV-remote additions exist, so every bridge call goes
 * through [method] (reflection) and degrades to a no-op if the symbol is missing — the app keeps
 * working against an older node.
 */
object TvBridge {
    /**
     * The install session's PendingIntent carries this action, so it must match what
     * `TvInstallReceiver` expects.
     */
    const val ACTION_INSTALL_RESULT = "com.nornero.app.TV_INSTALL_RESULT"
    /**
     * Cached lookups are keyed by name alone, so the parameter types given on the first lookup of
     * a name are the ones used. A null entry records a missing symbol, so the lookup is not
     * retried.
     */
    private val methods = HashMap<String, Method?>()
    private const val TAG = "ChatnodeTv"
    /**
     * Check-and-set happens only inside `synchronized(this)`, so concurrent `start` calls launch a
     * single thread.
     */
    @Volatile
    private var started = false

    /** True on a television: TV UI mode, or the leanback feature is present. */
    fun isTelevision(context: Context): Boolean {
        // Masking with UI_MODE_TYPE_MASK drops the night-mode bits, leaving only the device type
        // for the comparison.
        val ui = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        if (ui == Configuration.UI_MODE_TYPE_TELEVISION) return true
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    /** Tell the node this install is a TV, via the reflected `tvSetTelevision` when the node .aar
     *  carries it. A no-op off a TV. */
    fun announceTelevision(context: Context) {
        if (!isTelevision(context)) return
        // In Kotlin `Boolean::class.java` is the primitive boolean class, so the looked-up
        // signature is (boolean, int, String).
        call("tvSetTelevision", arrayOf(Boolean::class.java, Int::class.javaPrimitiveType!!, String::class.java),
            true, Build.VERSION.SDK_INT, deviceName(context))
    }

    /** Start the TV side once the node is ready: publish TV state, push launchable apps, keep them in
     *  sync as packages change, and loop executing commands. Idempotent and a no-op off a TV. */
    fun start(service: Context) {
        // Taking the application context keeps the receiver and the long-lived thread from holding
        // on to the calling service.
        val ctx = service.applicationContext
        if (!isTelevision(ctx)) return
        synchronized(this) {
            if (started) return
            started = true
        }
        Thread {
            if (!Mobile.waitForReady()) {
                Log.w(TAG, "node not ready; TV remote bridge not started")
                // Clearing the flag on failure lets a later `start` call try again instead of
                // staying permanently blocked.
                synchronized(this) { started = false }
                return@Thread
            }
            // The announcement is repeated here because only at this point is the node known to be
            // ready.
            call(
                "tvSetTelevision",
                arrayOf(Boolean::class.java, Int::class.javaPrimitiveType!!, String::class.java),
                true, Build.VERSION.SDK_INT, deviceName(ctx)
            )
            publishLanAddress(ctx)
            pushApps(ctx)
            watchPackages(ctx)
            var tick = 0
            // The loop never exits. A throw from one command, including malformed JSON, is logged,
            // and polling continues on the next tick.
            while (true) {
                try {
                    // `call` returns null for a missing symbol or a failed invocation, and a
                    // non-string is treated the same way. All of these become "" and run nothing.
                    val raw = call("tvNextCommand") as? String ?: ""
                    if (raw.isNotEmpty()) handle(ctx, raw)
                } catch (e: Throwable) {
                    Log.w(TAG, "command failed: ${e.message}")
                }
                // Re-publish the LAN address every 120 ticks (about once a minute).
                tick++
                if (tick % 120 == 0) publishLanAddress(ctx)
                Thread.sleep(500)
            }
        }.apply {
            // As a daemon, this endless thread does not keep the process alive on its own.
            isDaemon = true
            name = "chatnode-tv-bridge"
        }.start()
    }

    /**
     * The lookup runs under the cache's lock, so two threads cannot race on `getOrPut`. Only a
     * missing method is cached as null, while other reflection errors propagate to `call`.
     */
    private fun method(name: String, types: Array<Class<*>>): Method? {
        synchronized(methods) {
            return methods.getOrPut(name) {
                try {
                    Mobile::class.java.getMethod(name, *types)
                } catch (e: NoSuchMethodException) {
                    Log.w(TAG, "node .aar predates $name")
                    null
                }
            }
        }
    }

    /**
     * Any failure, whether a missing method, a wrong argument count or an exception inside the
     * node, is logged and turned into null, so callers never see a throw. The empty default types
     * serve no-argument functions such as `tvNextCommand`.
     */
    private fun call(name: String, types: Array<Class<*>> = emptyArray(), vararg args: Any?): Any? = try {
        method(name, types)?.invoke(null, *args)
    } catch (e: Throwable) {
        Log.w(TAG, "$name failed: ${e.message}"); null
    }

    /**
     * Every command helper reports its outcome through this single node entry point, as an (op,
     * status, detail) triple.
     */
    private fun result(op: String, status: String, detail: String = "") {
        call("tvCommandResult", arrayOf(String::class.java, String::class.java, String::class.java), op, status, detail)
    }

    /**
     * `optString` yields "" for an absent key and `optBoolean` yields false, so a partial command
     * still reaches its helper, which then fails on the empty value. Unknown ops are ignored
     * without a result.
     */
    private fun handle(context: Context, json: String) {
        val cmd = JSONObject(json)
        when (cmd.optString("op")) {
            "launch" -> launch(context, cmd.optString("package"))
            "install" -> install(context, cmd.optString("path"), cmd.optBoolean("silent"))
            "apps" -> pushApps(context)
            // Open the "install unknown apps" settings page for chatnode.
            "installSettings" -> openInstallSettings(context)
            // Show the standard system uninstall dialog for a package; the package watcher pushes
            // the app list again once it is gone.
            "uninstall" -> uninstall(context, cmd.optString("package"))
            // Bring chatnode's own UI to the front.
            "front" -> bringToFront(context)
            else -> Unit
        }
    }

    /** Bring this app's own window to the foreground. */
    private fun bringToFront(context: Context) {
        try {
            // NEW_TASK is required when starting from a non-activity context. REORDER_TO_FRONT and
            // SINGLE_TOP bring an existing MainActivity forward instead of stacking a new one.
            val intent = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            context.startActivity(intent)
            result("front", "ok")
        } catch (e: Throwable) {
            result("front", "failed", e.message ?: "")
        }
    }

    private fun uninstall(context: Context, pkg: String) {
        // An empty package name and this app's own package are both refused before any dialog is
        // shown.
        if (pkg.isEmpty() || pkg == context.packageName) {
            result("uninstall", "failed", "chatnode cannot uninstall itself from here")
            return
        }
        try {
            val intent = Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            // "pending-user" is reported because the user may still cancel the dialog. The actual
            // removal becomes visible only through the package watcher.
            result("uninstall", "pending-user", pkg)
        } catch (e: Throwable) {
            result("uninstall", "failed", e.message ?: "")
        }
    }

    private fun launch(context: Context, pkg: String) {
        val pm = context.packageManager
        // Prefer the Leanback launcher intent — it is the one that opens a TV-targeted app.
        val intent = pm.getLeanbackLaunchIntentForPackage(pkg) ?: pm.getLaunchIntentForPackage(pkg)
        // A package with neither a leanback nor a plain launcher activity cannot be opened, so the
        // package name is returned in the failure detail.
        if (intent == null) {
            result("launch", "failed", "no launcher for $pkg")
            return
        }
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            result("launch", "ok", pkg)
        } catch (e: Throwable) {
            result("launch", "failed", e.message ?: "")
        }
    }

    private fun openInstallSettings(context: Context) {
        try {
            // The `package:` data scopes the settings screen to this app's own install permission,
            // rather than showing the list of all apps.
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                .setData(Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            result("installSettings", "ok")
        } catch (e: Throwable) {
            result("installSettings", "failed", e.message ?: "")
        }
    }

    /**
     * Enumerate the installed launchable apps and push them to the node as JSON. A package can carry
     * both a LEANBACK_LAUNCHER and a plain LAUNCHER activity; the two queries are merged here into one
     * row per package, leanback first.
     *
     * `tv` is true when a package has a leanback entry.
     *
     * Each package's launcher banner/icon is rendered to PNG and pushed to the node separately. A
     * failed icon must not lose the package, so every image step is independently guarded.
     */
    internal fun pushApps(context: Context) {
        val pm = context.packageManager
        // The leanback pass runs first, so TV apps come first in the pushed array and keep that
        // position.
        val apps = LinkedHashMap<String, JSONObject>() // package -> row, in first-seen order
        collectApps(pm, apps, context, Intent.CATEGORY_LEANBACK_LAUNCHER, tv = true)
        collectApps(pm, apps, context, Intent.CATEGORY_LAUNCHER, tv = false)
        // Each row becomes one element of the JSON array, for example
        // {"package":…,"label":…,"banner":true,"tv":true,"self":false,"system":false}.
        call("tvSetApps", arrayOf(String::class.java), JSONArray(apps.values).toString())
        Log.d(TAG, "sent ${apps.size} apps")
    }

    private fun collectApps(
        pm: PackageManager,
        apps: LinkedHashMap<String, JSONObject>,
        context: Context,
        category: String,
        tv: Boolean,
    ) {
        val q = Intent(Intent.ACTION_MAIN).addCategory(category)
        // If the query fails, the category contributes nothing, and the other category is still
        // collected.
        val found = try {
            pm.queryIntentActivities(q, 0)
        } catch (_: Throwable) {
            emptyList()
        }
        for (ri in found) {
            val ai = ri.activityInfo ?: continue
            val pkg = ai.packageName ?: continue
            // A package already seen keeps its first row and image. For example, an app with
            // activities in both categories is built in the leanback pass, and the launcher pass
            // skips it. The `put` can only raise `tv`, never lower it.
            val existing = apps[pkg]
            if (existing != null) {
                if (tv) existing.put("tv", true)
                continue
            }
            val label = try {
                ri.loadLabel(pm)?.toString()
            } catch (_: Throwable) {
                null
            } ?: pkg
            // TV banners are 16:9 (320x180); otherwise fall back to the launcher icon.
            val banner = if (tv) {
                try {
                    // The activity's own banner wins, and the application-wide banner is used only
                    // when the activity has none.
                    ri.activityInfo.loadBanner(pm) ?: ri.activityInfo.applicationInfo.loadBanner(pm)
                } catch (_: Throwable) {
                    null
                }
            } else null
            val png = try {
                // If a banner was found but its rendering throws, `png` is null; the launcher icon
                // is tried only when no banner was found.
                if (banner != null) toPng(context, banner, 320, 180) else toPng(context, ri.loadIcon(pm), 192, 192)
            } catch (_: Throwable) {
                null
            }
            if (png != null) {
                // The image is pushed before the row is stored, and only when a PNG was actually
                // produced.
                call("tvSetAppImage", arrayOf(String::class.java, ByteArray::class.java), pkg, png)
            }
            apps[pkg] =
                JSONObject()
                    .put("package", pkg)
                    .put("label", label)
                    .put("banner", banner != null && png != null)
                    .put("tv", tv)
                    .put("self", pkg == context.packageName)
                    .put("system", (ri.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0)
        }
    }

    private fun toPng(context: Context, d: Drawable, w: Int, h: Int): ByteArray {
        // Clamping the density to at least 1 means the drawable is never drawn smaller than the
        // target size.
        val density = context.resources.displayMetrics.density.coerceAtLeast(1f)
        // Example: a 320x180 banner at density 2 is drawn at 640x360 and then scaled down to
        // 320x180.
        val (pw, ph) = (w * density).toInt() to (h * density).toInt()
        val src = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888)
        d.setBounds(0, 0, pw, ph)
        d.draw(Canvas(src))
        // At density 1 the render already has the target size, so the same bitmap is compressed
        // unscaled.
        val scaled = if (pw == w && ph == h) src else Bitmap.createScaledBitmap(src, w, h, true)
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.PNG, 100, out)
        // The identity check prevents recycling `src` twice when no scaled copy was made.
        if (scaled !== src) scaled.recycle()
        src.recycle()
        return out.toByteArray()
    }

    /**
     * Re-push the installed-app list whenever a package is added, removed, or updated, so the node's
     * app map stays current without a manual `apps` command.
     */
    private fun watchPackages(context: Context) {
        // Package broadcasts carry a `package:` URI, so without this data scheme the filter would
        // match none of them.
        val f = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addDataScheme("package")
        }
        val r = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // Keep the app scan and icon rendering off the main thread.
                Thread { pushApps(context) }.start()
            }
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 a dynamically registered receiver must declare whether it is
                // exported, and registering without a flag throws.
                context.registerReceiver(r, f, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(r, f)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "package watch failed: ${e.message}")
        }
    }

    /**
     * Install an APK that the node staged on disk. With silent=true the session asks not to require
     * user action; otherwise PackageInstaller prompts the user.
     */
    private fun install(context: Context, path: String, silent: Boolean) {
        val file = File(path)
        // A missing file is reported right away, before any install session is created.
        if (!file.exists()) {
            result("install", "failed", "The downloaded update is missing.")
            return
        }
        try {
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            // `setRequireUserAction` exists only from API 31. On older releases `silent` has no
            // effect and the user is prompted.
            if (silent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            val sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                try {
                    file.inputStream().use { input ->
                        session.openWrite("chatnode.apk", 0, file.length()).use { output ->
                            input.copyTo(output)
                            session.fsync(output)
                        }
                    }
                    val intent = Intent(context, TvInstallReceiver::class.java)
                        .setAction(ACTION_INSTALL_RESULT)
                    // FLAG_MUTABLE lets PackageInstaller fill in the status extras on the returned
                    // broadcast.
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                    // Using the session id as the request code gives each session its own
                    // PendingIntent, instead of one shared intent being updated.
                    val pi = PendingIntent.getBroadcast(context, sessionId, intent, flags)
                    // `commit` returns without waiting, and the final install status arrives later
                    // at `TvInstallReceiver`.
                    session.commit(pi.intentSender)
                } catch (e: Throwable) {
                    // A session that never committed is abandoned, so no staged data is left behind.
                    session.abandon()
                    // Rethrowing sends the error to the outer catch, which logs it and reports
                    // "failed" to the node.
                    throw e
                }
            }
            Log.d(TAG, "install session committed (silent=$silent)")
            // Once the session is committed PackageInstaller has its own copy, so the downloaded APK
            // is no longer needed.
            deleteDownloadedApk(context)
        } catch (e: Throwable) {
            Log.e(TAG, "install failed: ${e.message}", e)
            result("install", "failed", e.message ?: "")
        }
    }

    /** Delete the downloaded update APK (`filesDir/data/chatnode.apk`) from app-private storage. */
    fun deleteDownloadedApk(context: Context) {
        try {
            // This path is fixed and does not depend on the `path` passed to `install`.
            val apk = File(File(context.filesDir, "data"), "chatnode.apk")
            if (apk.exists()) {
                // The size is read before deletion because the file no longer exists afterwards.
                val size = apk.length()
                if (apk.delete()) Log.d(TAG, "deleted the downloaded update ($size bytes)")
            }
        } catch (e: Throwable) {
            Log.w(TAG, "could not delete the downloaded update: ${e.message}")
        }
    }

    /** Report the result of an install to the node. */
    fun installResult(op: String, status: String, detail: String) = result(op, status, detail)

    private fun deviceName(context: Context): String {
        val name = try {
            // When the device-name setting is unreadable, null or blank, `Build.MODEL` is used
            // instead, and "" is used if that is null too.
            Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
        } catch (e: Throwable) {
            null
        }
        return if (name.isNullOrBlank()) Build.MODEL ?: "" else name
    }

    /**
     * Hand the node this device's LAN IPv4: the first non-loopback, non-link-local address of the
     * active network. Best-effort and reflection-guarded, like every bridge call.
     */
    private fun publishLanAddress(context: Context) {
        // If the connectivity service is unavailable, nothing is published on this attempt; the
        // loop calls again about once a minute.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val ip = try {
            val lp = cm.activeNetwork?.let { cm.getLinkProperties(it) }
            lp?.linkAddresses?.firstNotNullOfOrNull { (it.address as? Inet4Address)?.takeIf { a -> !a.isLoopbackAddress && !a.isLinkLocalAddress && !a.isAnyLocalAddress }?.hostAddress }
        } catch (_: Throwable) {
            // An exception skips publishing entirely, whereas having no active network or no
            // qualifying address sends "".
            return
        } ?: ""
        call("setLANAddress", arrayOf(String::class.java), ip)
    }
}
