/*
 * Builds the App with stored preferences when Android creates the application; reading app earlier
 * throws.
 */
package no.telriza.optimalist.client

import android.app.Application

class AppSpawner : Application() {
    val app get() = _app!!
    private var _app: App? = null

    override fun onCreate() {
        val retainedPreferences = RetainedPreferences(applicationContext)
        _app = App(applicationContext, retainedPreferences)
        super.onCreate()
    }
}
