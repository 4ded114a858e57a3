package com.nornero.app

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import mobile.Mobile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopNode() = Mobile.stop()

    /** Starts MainActivity as Android does, and the BackendService it asked for. */
    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val service = shadowOf(app).nextStartedService
        assertEquals(BackendService::class.java.name, service.component?.className)
        Robolectric.buildService(BackendService::class.java, service).create().startCommand(0, 1)
        return activity
    }

    @Test
    fun launchLoadsThePortalAndFadesItIn() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val lp = LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName("192.168.1.10"), 24)) }
        shadowOf(cm).setLinkProperties(cm.activeNetwork, lp)

        val activity = launch()
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertTrue(waitFor { shadowOf(webView).lastLoadedUrl != null })
        assertEquals("http://127.0.0.1:8080", shadowOf(webView).lastLoadedUrl)
        assertEquals(200, nodeGet("/").first)
        assertEquals("192.168.1.10", Mobile.lanAddress)

        shadowOf(webView).webViewClient.onPageFinished(webView, "http://127.0.0.1:8080")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingView).visibility)
    }

    @Test
    @Config(qualifiers = "television")
    fun televisionLoadsTheTvPage() {
        val webView = launch().findViewById<WebView>(R.id.webView)
        assertTrue(waitFor { shadowOf(webView).lastLoadedUrl != null })
        assertEquals("http://127.0.0.1:8080/tv", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun aNodeThatNeverStartsShowsTheFailure() {
        // Something else holds the node's port, so the node can't listen.
        ServerSocket(8080, 0, InetAddress.getLoopbackAddress()).use {
            val text = launch().findViewById<TextView>(R.id.loadingText)
            assertTrue(waitFor { text.text == "Failed to start. Please restart the app." })
        }
    }

    @Test
    fun resourcesKeepTheNumbersOfRJava() {
        val res = app.resources
        var shipped = 0
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                val name = field.name
                var id = res.getIdentifier(name, type.simpleName, app.packageName)
                if (id == 0 && type.simpleName == "style") id = res.getIdentifier(name.replace('_', '.'), "style", app.packageName)
                if (id == 0) continue
                shipped++
                assertEquals("${type.simpleName}/$name", field.getInt(null), id)
            }
        }
        assertTrue(shipped >= 40)
        assertEquals("webView", res.getResourceEntryName(R.id.webView))
    }
}
