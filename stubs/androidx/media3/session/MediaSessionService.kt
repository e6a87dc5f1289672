// Stand-in for media3's MediaSessionService and DefaultMediaNotificationProvider (the system's media controls
// are a host that cannot be had here): while a session's player plays, the service is in the foreground with
// the media notification (the provider's small icon, the title and the artist); it leaves the foreground when
// playback stops.
package androidx.media3.session

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.media3.common.MediaItem
import androidx.media3.common.Player

abstract class MediaSessionService : Service() {
    private var meldungen: DefaultMediaNotificationProvider? = null

    abstract fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession?

    override fun onBind(intent: Intent?): IBinder? = null

    fun setMediaNotificationProvider(mediaNotificationProvider: DefaultMediaNotificationProvider) {
        meldungen = mediaNotificationProvider
    }

    fun addSession(session: MediaSession) {
        val lauscher = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) = zeigen(session)
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = zeigen(session)
        }
        session.player.addListener(lauscher)
        session.freigabe = { session.player.removeListener(lauscher) }
        zeigen(session)
    }

    private fun zeigen(session: MediaSession) {
        val m = meldungen ?: DefaultMediaNotificationProvider.Builder(this).build().also { meldungen = it }
        if (session.player.isPlaying) startForeground(MELDUNG, m.meldung(session))
        else stopForeground(STOP_FOREGROUND_DETACH)
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private companion object { const val MELDUNG = 1001 }
}

class DefaultMediaNotificationProvider private constructor(private val context: Context) {
    private var symbol = context.applicationInfo.icon

    class Builder(private val context: Context) {
        fun build() = DefaultMediaNotificationProvider(context)
    }

    fun setSmallIcon(iconResId: Int) { symbol = iconResId }

    internal fun meldung(session: MediaSession): Notification {
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(KANAL, "Wiedergabe", NotificationManager.IMPORTANCE_LOW))
        val daten = session.player.currentMediaItem?.mediaMetadata
        // A plain notification here, without media3's media style, artwork or playback buttons.
        return Notification.Builder(context, KANAL).setSmallIcon(symbol)
            .setContentTitle(daten?.title).setContentText(daten?.artist)
            .setContentIntent(session.sessionActivity).setOngoing(true).build()
    }

    private companion object { const val KANAL = "default_channel_id" }
}
