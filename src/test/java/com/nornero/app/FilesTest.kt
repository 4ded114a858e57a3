package com.nornero.app

import android.app.Activity
import android.app.DownloadManager
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.webkit.ValueCallback
import mobile.Mobile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilesTest {

    @After
    fun stopNode() = Mobile.stop()

    @Test
    fun openFileOffersADownloadToAViewerAndRefusesAMissingOne() {
        val launched = Launched().pageLoaded()
        val pdf = File(Environment.getExternalStorageDirectory(), "Download/doc.pdf")
        pdf.parentFile!!.mkdirs()
        pdf.writeText("%PDF-1.4")
        // A PDF viewer on the device.
        val uri = Uri.parse("content://com.nornero.app.fileprovider/downloads/doc.pdf")
        shadowOf(launched.app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.pdf"; name = "View" } })
        assertEquals(true, launched.bridge("openFile", pdf.path))
        val chooser = shadowOf(launched.activity.get()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(uri, view.data)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        assertEquals(false, launched.bridge("openFile", File(pdf.parentFile, "gone.pdf").path))
    }

    @Test
    fun downloadsGoThroughDownloadManagerAndFileInputsThroughAChooser() {
        val launched = Launched().pageLoaded()
        shadowOf(launched.webView).downloadListener.onDownloadStart(
            "http://127.0.0.1:8080/files/report.pdf", "agent", "attachment; filename=report.pdf", "application/pdf", 10)
        val dm = launched.app.getSystemService(DownloadManager::class.java)
        assertEquals(1, shadowOf(dm).requestCount)
        assertEquals("http://127.0.0.1:8080/files/report.pdf", shadowOf(shadowOf(dm).getRequest(0)).uri.toString())

        var picked: Array<Uri>? = null
        val callback = ValueCallback<Array<Uri>> { picked = it }
        assertTrue(shadowOf(launched.webView).webChromeClient.onShowFileChooser(launched.webView, callback, null))
        val chooser = shadowOf(launched.activity.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        val file = Uri.parse("content://media/external/file/7")
        shadowOf(launched.activity.get()).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), picked?.toList())
    }
}

/** Apart from FilesTest: FileProvider keeps the file roots of the first context that asked it. */
@RunWith(RobolectricTestRunner::class)
class InstallApkTest {

    @After
    fun stopNode() = Mobile.stop()

    @Test
    fun installApkAsksForTheInstallPermissionAndResumesWithIt() {
        val launched = Launched().pageLoaded()
        val pm = shadowOf(launched.app.packageManager)
        pm.setCanRequestPackageInstalls(false)
        val apk = File(launched.app.filesDir, "data/update.apk").apply { parentFile!!.mkdirs(); writeText("apk") }

        launched.bridge("installApk", apk.path)
        val settings = shadowOf(launched.activity.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)

        pm.setCanRequestPackageInstalls(true)
        launched.activity.pause().resume()
        val install = shadowOf(launched.activity.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.nornero.app.fileprovider/node_data/update.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)

        // Back again: nothing is pending any more.
        launched.activity.pause().resume()
        assertNull(shadowOf(launched.activity.get()).nextStartedActivity)
    }
}
