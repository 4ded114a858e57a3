package com.nornero.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** Runs the main looper until [done] holds, for at most [ms]; the node and transports answer from their own threads. */
fun waitFor(ms: Long = 10000, done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return done()
}

/** GETs a path of the node's server; the status code and body. */
fun nodeGet(path: String): Pair<Int, String> {
    val conn = URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection
    return try {
        conn.responseCode to (if (conn.responseCode < 400) conn.inputStream else conn.errorStream).bufferedReader().readText()
    } finally {
        conn.disconnect()
    }
}
