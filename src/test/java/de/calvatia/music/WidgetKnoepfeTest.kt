/*
 * Taps the widget's buttons: pause and play switch the player and the shown icon, next moves to
 * title 2 and shows it; once stopped, play opens the app through its deep link in a new task and
 * loads nothing.
 */
package de.calvatia.music

import android.content.Intent
import de.calvatia.music.widget.MusikWidget.Companion.KLEIN
import de.calvatia.music.widget.MusikWidget.Companion.MITTEL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetKnoepfeTest {
    private val wirt = Wirt()

    @Test
    fun umschaltenUndWeiter() {
        val id = wirt.widgetHinzufuegen()
        wirt.schlange(eintrag(1), eintrag(2))
        // The widget is redrawn in the background, so each check waits for the icon before
        // tapping.
        warteAuf { R.drawable.wg_pause in bilder(id, KLEIN) }
        wirt.widgetTippen(id, wirt.app.getString(R.string.widget_pause), KLEIN)
        assertFalse(Spieler.player!!.playWhenReady)
        warteAuf { R.drawable.wg_play in bilder(id, KLEIN) }
        // Buttons are found by their label, here in the medium size, before in the small one.
        wirt.widgetTippen(id, wirt.app.getString(R.string.widget_abspielen), MITTEL)
        assertTrue(Spieler.player!!.isPlaying)
        wirt.widgetTippen(id, wirt.app.getString(R.string.widget_weiter), MITTEL)
        assertEquals(1, Spieler.player!!.currentMediaItemIndex)
        warteAuf { "Titel 2" in texte(id, MITTEL) }

        // With nothing loaded, play opens the app in a new task.
        wirt.aufrufen("stopp")
        warteAuf { R.drawable.wg_play in bilder(id, KLEIN) }
        wirt.widgetTippen(id, wirt.app.getString(R.string.widget_abspielen), KLEIN)
        val geoeffnet = shadowOf(wirt.app).nextStartedActivity
        assertEquals("agilemusic://app", geoeffnet.dataString)
        assertTrue(geoeffnet.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Nothing was loaded: the tap only opened the app.
        assertEquals(0, Spieler.player!!.mediaItemCount)
    }
}
