/*
 * Robolectric test helpers that run the app the way Android would and wait on answers from other
 * threads. waitFor and nextEvent idle the main looper on every round, so main-thread work queued
 * by the node, transports or bridge can run while the test polls. Launched builds MainActivity and
 * then runs BackendService with the exact start intent the activity requested. nodeGet reads from
 * the node's loopback HTTP server on port 8080. startedActivity builds whatever activity an
 * earlier step started.
 */
package com.nornero.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.BlockingQueue
import java.util.concurrent.TimeUnit

/** Runs the main looper until [done] holds, for at most [ms]; the node and transports answer from their own threads. */
fun waitFor(ms: Long = 10000, done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    // One last check after the deadline, so a condition that became true during the final sleep
    // still counts.
    return done()
}

/** The next event of [type] a transport handed the node through [queue]. */
fun nextEvent(queue: BlockingQueue<String>, type: String): JSONObject {
    val deadline = System.currentTimeMillis() + 10000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        // poll waits up to 20 ms and a null result starts the next round. Events of other types
        // are taken off the queue and dropped, not put back, so they are lost to later calls.
        val e = queue.poll(20, TimeUnit.MILLISECONDS)?.let(::JSONObject) ?: continue
        if (e.getString("type") == type) return e
    }
    throw AssertionError("no $type event")
}

/** GETs a path of the node's server; the status code and body. */
fun nodeGet(path: String): Pair<Int, String> {
    val conn = URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection
    return try {
        // A status of 400 or more has its body on errorStream, because HttpURLConnection's
        // inputStream throws for those codes.
        conn.responseCode to (if (conn.responseCode < 400) conn.inputStream else conn.errorStream).bufferedReader().readText()
    } finally {
        conn.disconnect()
    }
}

/** The app as Android starts it: MainActivity, then the BackendService it asked for. */
class Launched(intent: Intent? = null) {
    val app = RuntimeEnvironment.getApplication()
    val activity: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val service: ServiceController<BackendService>
    val webView: WebView = activity.get().findViewById(R.id.webView)

    init {
        // The first service start recorded on the application must be BackendService's, or the
        // assert fails.
        val started = shadowOf(app).nextStartedService
        assertEquals(BackendService::class.java.name, started.component?.className)
        // The activity's own start intent is handed to the service, with no flags and start id 1.
        service = Robolectric.buildService(BackendService::class.java, started).create().startCommand(0, 1)
    }

    /** Waits for the portal to be loaded, then reports the page finished, as WebView does. */
    fun pageLoaded(): Launched {
        assertTrue(waitFor { shadowOf(webView).lastLoadedUrl != null })
        // What started before this point (the startup permission prompts) is out of the way.
        shadowOf(app).clearNextStartedActivities()
        // Robolectric's WebView loads nothing itself, so the client's onPageFinished is called
        // directly with the URL the activity loaded.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        return this
    }

    /** Calls the page bridge's method [name], as the page's script does. */
    fun bridge(name: String, vararg args: Any?): Any? {
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge")
        // The method is matched by name and argument count only. first throws
        // NoSuchElementException when nothing matches, and it picks whichever overload of that
        // count reflection lists first.
        val method = bridge.javaClass.declaredMethods.first { it.name == name && it.parameterCount == args.size }
        // Makes methods that are not public callable through reflection.
        method.isAccessible = true
        return method.invoke(bridge, *args)
    }

    /**
     * The last script the activity evaluated in the WebView, or null when it evaluated none.
     */
    val js: String? get() = shadowOf(webView).lastEvaluatedJavascript
}

/** The activity that [from] started last, built and shown as Android would. */
fun <T : Activity> startedActivity(from: Activity?, type: Class<T>): ActivityController<T> {
    // A null from reads the application's queue, which holds starts made from non-activity
    // contexts such as the service or a receiver.
    val intent = if (from != null) shadowOf(from).nextStartedActivity
    else shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(type.name, intent.component?.className)
    return Robolectric.buildActivity(type, intent).setup()
}
