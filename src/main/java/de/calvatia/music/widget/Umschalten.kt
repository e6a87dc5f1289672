/*
 * Handles the widget's play/pause tap. If a player exists and holds at least one item, it toggles
 * playback inside Spieler.auf. Otherwise it opens MainActivity with a VIEW intent.
 */
package de.calvatia.music.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.media3.common.Player
import de.calvatia.music.MainActivity
import de.calvatia.music.Spieler

/** Abspielen ⇄ Pause. Ist grad nichts geladen, öffnet Tippen stattdessen die App. */
class Umschalten : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val p = Spieler.player
        // A missing player and an empty queue both take the else branch, so tapping then opens the
        // app instead of doing nothing.
        if (p != null && p.mediaItemCount != 0) {
            Spieler.auf {
                // The service is started before toggling, on both the pause and the play path.
                Spieler.dienstStarten()
                if (p.playWhenReady) {
                    p.pause()
                } else {
                    // An idle Media3 player (stopped or failed) must be prepared again, or play()
                    // stays silent.
                    if (p.playbackState == Player.STATE_IDLE) p.prepare()
                    p.play()
                }
            }
        } else {
            // nichts zum Abspielen: App in neuer Task öffnen
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("agilemusic://app"))
                .setClass(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
