package net.dallenor.app

import android.app.Application

/** The start: settings, speech and the session get the application context before anything uses them. */
class DalleNorApp : Application() {
    override fun onCreate() {
        super.onCreate()
        SettingsStore.init(this)
        Speaker.init(this)
        Session.init(this)
    }
}
