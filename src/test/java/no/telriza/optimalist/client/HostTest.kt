/*
 * Drives the update download, the crash handler and the reset of an unloadable database through
 * Robolectric's shadows of the activity, DownloadManager, package manager and default exception
 * handler. Each test checks what reaches Android, such as requests, started activities, files and
 * dialogs, rather than the App's inner state.
 */
package no.telriza.optimalist.client

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

/** Update, crash log and local data reset: the features that go through the Android host. */
class HostTest : AppTest() {

    @Test
    fun updateAsksPermissionDownloadsAndOpensTheInstaller() {
        // As on a device, the public folders lie in the external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
        val activity = launch()
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        clickMenu(activity, "Update")
        // The first click only asks for the write permission, with request code 1, so no download
        // is queued yet.
        assertEquals(1, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)
        assertEquals(0, downloads.requestCount)

        shadowOf(spawner).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The grant is set on the shadow and the result delivered by hand, as the system's
        // permission dialog would. Only then is request 0 queued.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.parse("https://optimalist-server.example/optimalist/app-release.apk"), request.uri)
        assertEquals(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "app-release.apk").path, request.destination.path)
        menu(activity)
        // The update entry is taken as the menu's last item, because its title changes while a
        // download runs.
        val update = ShadowPopupMenu.getLatestPopupMenu().menu.run { getItem(size() - 1) }
        assertEquals("Update (in progress)", update.title)
        assertFalse(update.isEnabled)

        // A failed download followed by the completion broadcast must start no installer. It also
        // frees the entry again, since the next click queues request 1.
        request.status = DownloadManager.STATUS_FAILED
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)

        clickMenu(activity, "Update")
        val retry = shadowOf(downloads.getRequest(1))
        retry.status = DownloadManager.STATUS_SUCCESSFUL
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        idle()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The installer gets a content URI from the app's provider, not a file path, which is why
        // the read grant flag is checked next.
        assertEquals(Uri.parse("content://no.telriza.optimalist.client.provider/download/app-release.apk"), install.data)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun uncaughtExceptionIsLoggedThenPassedOn() {
        val received = mutableListOf<Throwable>()
        // Set before restart so that the App created by restart finds it and passes exceptions on
        // to it. The finally block removes it so later tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> received += e }
        try {
            restart()
            // join returns only after the handler has run on the dying thread, so the log file is
            // already written when it is read.
            Thread { throw IllegalStateException("boom") }.apply { start() }.join()
            val logs = spawner.filesDir.listFiles { file -> file.name.matches(Regex("crash_.+\\.log")) }!!
            assertTrue(logs.single().readText().contains("IllegalStateException: boom"))
            assertEquals("boom", received.single().message)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
    }

    private fun breakStoredWares() {
        spawner.openOrCreateDatabase(App.DB_NAME, Context.MODE_PRIVATE, null).use {
            // Every ware row gets the same next value, one that names no ware, so the stored order
            // can no longer be loaded on the next start.
            it.execSQL("update ware set next = 'gone'")
        }
    }

    @Test
    fun unloadableDatabaseIsResetWithAnAlertUnlessShared() {
        app.addItemByLabel("milk")
        breakStoredWares()
        restart()
        // The failed load leaves an empty database and queues an alert, which MainActivity shows
        // once launched.
        assertTrue(app.db.wares.isEmpty())
        assertEquals("Local data reset", app.alertMessageBuffer.peek()!!.title)
        launch()
        assertTrue(alert()!!.startsWith("The local data could not be loaded."))

        app.addItemByLabel("bread")
        // With a shared list id stored, the same reset queues no alert.
        app.preferences.sharedListId.value = "shared"
        breakStoredWares()
        restart()
        assertTrue(app.db.wares.isEmpty())
        assertTrue(app.alertMessageBuffer.isEmpty())
    }
}
