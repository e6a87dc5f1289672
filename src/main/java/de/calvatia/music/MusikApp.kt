/*
 * Calls Spieler.init with the application at process start and, on Android 8.0 and later,
 * registers a default-importance notification channel neue_songs named and described from string
 * resources.
 */
package de.calvatia.music

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

class MusikApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Spieler.init(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val kanal = NotificationChannel(
                "neue_songs", getString(R.string.kanal_neue_songs),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = getString(R.string.kanal_neue_songs_text) }
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(kanal)
        }
    }
}
