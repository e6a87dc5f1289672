/*
 * Checks the media session service once a title is queued: its session drives Spieler's player and
 * opens MainActivity, its foreground notification shows the title with the app's small icon, its
 * one media button follows the like state set through the plugin, and a pause ends the foreground.
 */
package de.calvatia.music

import android.app.Notification
import androidx.media3.session.CommandButton
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DienstTest {
    private val wirt = Wirt()

    @Test
    fun sitzungMitLikeKnopfUndMeldung() {
        val d = wirt.dienstMitTitel()
        val sitzung = d.onGetSession(system)!!
        assertSame(Spieler.player, sitzung.player)
        assertEquals(MainActivity::class.java.name, shadowOf(sitzung.sessionActivity).savedIntent.component!!.className)
        val meldung = shadowOf(d).lastForegroundNotification
        assertEquals(R.drawable.ic_stat_musik, meldung.smallIcon.resId)
        assertEquals("Titel 1", meldung.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The button is compared as icon and label; liking turns the heart filled and the label to
        // unlike.
        assertEquals(CommandButton.ICON_HEART_UNFILLED to wirt.app.getString(R.string.aktion_like), likeKnopf(sitzung))
        wirt.aufrufen("like", JSONObject().put("an", true))
        assertEquals(CommandButton.ICON_HEART_FILLED to wirt.app.getString(R.string.aktion_unlike), likeKnopf(sitzung))
        wirt.aufrufen("like", JSONObject().put("an", false))
        assertEquals(CommandButton.ICON_HEART_UNFILLED, likeKnopf(sitzung).first)
        wirt.aufrufen("pause")
        assertTrue(shadowOf(d).isForegroundStopped)
    }
}
