/*
 * Starts the app under Robolectric and checks what a launch produces. The WebView loads the local
 * node's page, or the TV page when the device has the television qualifier. The node answers HTTP
 * and reports the LAN address taken from the stubbed link properties. The loading view gives way
 * to the WebView once the page has loaded. A port that is already taken shows the startup failure
 * text. A last test checks that every shipped resource keeps the id that R.java declares, and
 * Mobile.stop() runs after every test so no node outlives it.
 */
package com.nornero.app

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Looper
import android.view.View
import android.widget.TextView
import mobile.Mobile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @After
    fun stopNode() = Mobile.stop()

    @Test
    fun launchLoadsThePortalAndFadesItIn() {
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The active network gets a /24 link address so the node has a LAN address to report; the
        // assertion below expects that same host address back in Mobile.lanAddress.
        val lp = LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName("192.168.1.10"), 24)) }
        shadowOf(cm).setLinkProperties(cm.activeNetwork, lp)

        val launched = Launched()
        val webView = launched.webView
        // The load can land after Launched() returns, so the URL is awaited before it is compared.
        assertTrue(waitFor { shadowOf(webView).lastLoadedUrl != null })
        assertEquals("http://127.0.0.1:8080", shadowOf(webView).lastLoadedUrl)
        assertEquals(200, nodeGet("/").first)
        assertEquals("192.168.1.10", Mobile.lanAddress)

        launched.pageLoaded()
        // Idling the main looper for three seconds lets anything the page-loaded signal posted,
        // such as the fade-in, finish before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, launched.activity.get().findViewById<View>(R.id.loadingView).visibility)
    }

    @Test
    @Config(qualifiers = "television")
    fun televisionLoadsTheTvPage() {
        val webView = Launched().webView
        assertTrue(waitFor { shadowOf(webView).lastLoadedUrl != null })
        assertEquals("http://127.0.0.1:8080/tv", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun aNodeThatNeverStartsShowsTheFailure() {
        // Something else holds the node's port, so the node can't listen.
        ServerSocket(8080, 0, InetAddress.getLoopbackAddress()).use {
            // use{} closes the socket only when the block ends, so the port stays taken for the
            // whole wait on the failure text.
            val text = Launched().activity.get().findViewById<TextView>(R.id.loadingText)
            assertTrue(waitFor { text.text == "Failed to start. Please restart the app." })
        }
    }

    @Test
    fun resourcesKeepTheNumbersOfRJava() {
        val app = RuntimeEnvironment.getApplication()
        val res = app.resources
        var shipped = 0
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                val name = field.name
                var id = res.getIdentifier(name, type.simpleName, app.packageName)
                // Style resources are named with dots while R fields use underscores, so a failed
                // style lookup is retried with each '_' turned into '.'; a field Theme_App, for
                // example, is looked up again as Theme.App.
                if (id == 0 && type.simpleName == "style") id = res.getIdentifier(name.replace('_', '.'), "style", app.packageName)
                // Fields with no shipped resource of that name are skipped rather than failed, so
                // only shipped ones are compared and counted.
                if (id == 0) continue
                shipped++
                assertEquals("${type.simpleName}/$name", field.getInt(null), id)
            }
        }
        // The floor of 40 keeps the check from passing with nothing compared if lookups stopped
        // finding resources at all.
        assertTrue(shipped >= 40)
        assertEquals("webView", res.getResourceEntryName(R.id.webView))
    }
}
