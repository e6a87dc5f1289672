/*
 * Widget action that skips to the next queue item inside Spieler.auf. With no player, the ?. call
 * skips it and the tap does nothing.
 */
package de.calvatia.music.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import de.calvatia.music.Spieler

class Weiter : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        Spieler.auf { Spieler.player?.seekToNextMediaItem() }
    }
}
