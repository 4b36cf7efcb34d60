/*
 * Downloads an APK over HTTPS from a given server into the public Downloads folder through the
 * system DownloadManager, and opens the system installer on it once the download succeeds.
 * doUpdate enqueues the request and stores its id. A receiver registered at construction hears
 * download-complete broadcasts and calls downloadFinished, which looks that id up and starts an
 * ACTION_VIEW intent on a FileProvider content URI. The in-progress flag lets doUpdate start only
 * one download until a completion arrives. validatePermission separately checks for the storage
 * write permission and asks for it when it is missing.
 */
package no.telriza.optimalist.client

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File

class Updater (val context: Context) {

    companion object {
        const val APK_FILE_NAME = "app-release.apk"
        const val REQUEST_WRITE_EXTERNAL_STORAGE = 1
    }

    private val mgr = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * Holds the id returned by the last enqueue; downloadFinished filters its query on this value.
     */
    private var downloadId: Long = 0
    private var _inProgress = false
    val inProgress get() = _inProgress

    init {
        val onComplete = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The broadcast's own download id extra is not read; the stored downloadId decides
                // which row is checked.
                downloadFinished()
            }
        }
        context.registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    fun doUpdate(server: String) {
        if (inProgress) return
        _inProgress = true
        // The server string is placed as-is between the scheme and the fixed path, so it may carry
        // a host and an optional port.
        val request = DownloadManager.Request(Uri.parse("https://$server/optimalist/$APK_FILE_NAME"))
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, APK_FILE_NAME)
        downloadId = mgr.enqueue(request)
    }

    private fun downloadFinished() {
        val query = DownloadManager.Query().setFilterById(downloadId)
        // A cancelled download has no row left, and ends the update all the same
        _inProgress = false
        mgr.query(query).use { c ->
            if(!c.moveToFirst()) return

            val status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
            val localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))

            // A failed or still unfinished download, or one with no local file, clears the flag
            // without installing anything.
            if (status != DownloadManager.STATUS_SUCCESSFUL || localUri == null) return

            val mimeType = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE))
            // COLUMN_LOCAL_URI holds a file URI; only its path is kept, to build the File that
            // FileProvider maps.
            val file = File(Uri.parse(localUri).path!!)
            val context = context.applicationContext
            val authority = context.packageName + ".provider"
            // getUriForFile throws unless a FileProvider is registered under this authority and
            // covers the file's directory.
            val contentUri = FileProvider.getUriForFile(this.context, authority, file)

            val install = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(contentUri, mimeType)
                // Without this grant the installer could not read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            this.context.startActivity(install)
        }
    }

    /**
     * Returns true only when the permission is already granted; otherwise it starts the request
     * and returns false, and the user's answer reaches the activity's onRequestPermissionsResult
     * under request code 1.
     */
    fun validatePermission(activity: Activity): Boolean {
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_WRITE_EXTERNAL_STORAGE
            )
            return false
        }
        return true
    }
}
