/*
 * Runs the media session service that exposes the shared Spieler player to system media controls
 * and adds a like button beside the standard commands. onCreate builds the session around
 * Spieler.sicherstellen(), sets dienstLaeuft and installs a likeGeaendert callback so like changes
 * redraw the button. onDestroy clears that callback and the flag before releasing the session.
 * Pressing the button arrives as the custom command like, which toggles Spieler.like and passes it
 * on through Spieler.befehl.
 */
package de.calvatia.music

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/** Die Medien-Sitzung für die Android-Mediencontrols.
 *  Hält den gemeinsamen Player am Leben oder beendet sich, wenn die App
 *  weggewischt wird und nichts mehr spielen soll. */
class WiedergabeDienst : MediaSessionService() {

    private var sitzung: MediaSession? = null
    /**
     * The button, the allowed-command list and onCustomCommand share this one command, whose
     * action string is what onCustomCommand matches on.
     */
    private val likeBefehl = SessionCommand("like", Bundle.EMPTY)

    /**
     * Shows a filled heart with the unlike label when an is true, and an empty heart with the like
     * label otherwise.
     */
    private fun likeKnopf(an: Boolean) = CommandButton.Builder(
        if (an) CommandButton.ICON_HEART_FILLED else CommandButton.ICON_HEART_UNFILLED
    ).setDisplayName(getString(if (an) R.string.aktion_unlike else R.string.aktion_like))
        .setSessionCommand(likeBefehl).build()

    override fun onCreate() {
        super.onCreate()
        Spieler.init(this)
        Spieler.dienstLaeuft = true
        // Tapping the notification opens MainActivity; SINGLE_TOP reuses it if it is already on
        // top.
        val oeffnen = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Eigenes Benachrichtigungs-Symbol statt App-Logo.
        val meldungen = DefaultMediaNotificationProvider.Builder(this).build()
        meldungen.setSmallIcon(R.drawable.ic_stat_musik)
        setMediaNotificationProvider(meldungen)
        sitzung = MediaSession.Builder(this, Spieler.sicherstellen())
            .setSessionActivity(oeffnen)
            .setMediaButtonPreferences(ImmutableList.of(likeKnopf(Spieler.like)))
            .setCallback(object : MediaSession.Callback {
                // Der Like-Knopf neben den Standard-Befehlen.
                override fun onConnect(
                    session: MediaSession, controller: MediaSession.ControllerInfo
                ): MediaSession.ConnectionResult =
                    MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                        .setAvailableSessionCommands(
                            MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                                .add(likeBefehl).build())
                        .setMediaButtonPreferences(ImmutableList.of(likeKnopf(Spieler.like)))
                        .build()

                // Any other custom action is ignored, and success is reported either way.
                override fun onCustomCommand(
                    session: MediaSession, controller: MediaSession.ControllerInfo,
                    customCommand: SessionCommand, args: Bundle
                ): ListenableFuture<SessionResult> {
                    if (customCommand.customAction == "like") {
                        Spieler.likeSetzen(!Spieler.like)
                        Spieler.befehl("like")
                    }
                    return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                }
            }).build()
        addSession(sitzung!!)
        // Keeps the session's button in step when the like state changes elsewhere; the update
        // itself runs through Spieler.auf.
        Spieler.likeGeaendert = { an ->
            Spieler.auf { sitzung?.setMediaButtonPreferences(ImmutableList.of(likeKnopf(an))) }
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = sitzung

    override fun onTaskRemoved(rootIntent: Intent?) {
        // App weggewischt: soll noch Musik laufen, bleibt der Dienst stehen; sonst beenden.
        val p = sitzung?.player
        // Keeps running only while playback is requested and the player holds items; with a paused
        // player or an empty playlist the service stops itself.
        if (p?.playWhenReady == true && p.mediaItemCount != 0) return
        stopSelf()
    }

    override fun onDestroy() {
        // Clears the callback first so a later like change no longer reaches this session, which
        // is then released and set to null.
        Spieler.likeGeaendert = null
        Spieler.dienstLaeuft = false
        sitzung?.release(); sitzung = null
        super.onDestroy()
    }
}
