/*
 * Draws the widget in both sizes, empty and with a title, and checks texts, images and where a tap
 * leads: empty it shows placeholder texts and the launcher icon and opens the app; with a title it
 * shows title, artist and KI note, controls and cover, and opens that song's page.
 */
package de.calvatia.music

import de.calvatia.music.widget.MusikWidget.Companion.KLEIN
import de.calvatia.music.widget.MusikWidget.Companion.MITTEL
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WidgetTest : MitServer() {
    private fun geoeffnet() = shadowOf(wirt.app).nextStartedActivity.let { it.component!!.className to it.dataString }

    @Test
    fun zeichnetLeerUndMitTitelInBeidenGroessen() {
        val id = wirt.widgetHinzufuegen()
        val leerTitel = wirt.app.getString(R.string.widget_leer_titel)
        assertEquals(listOf(leerTitel), texte(id, KLEIN))
        assertEquals(listOf(leerTitel, wirt.app.getString(R.string.widget_leer_text)), texte(id, MITTEL))
        assertEquals(listOf(R.mipmap.ic_launcher_round), bilder(id, KLEIN))
        wirt.widgetTippen(id, leerTitel, KLEIN)
        assertEquals(MainActivity::class.java.name to "agilemusic://app", geoeffnet())

        wirt.schlange(eintrag(1), eintrag(2).put("cover", "https://cover-server.example/covers/lied-1.png"))
        // eintrag sets no ki, and the artist line carries the KI note.
        warteAuf { texte(id, MITTEL) == listOf("Titel 1", "K1 · KI-generiert") }
        // Without a cover the launcher icon stands in its place.
        assertEquals(listOf(R.mipmap.ic_launcher_round, R.drawable.wg_pause), bilder(id, KLEIN))
        assertEquals(listOf(R.mipmap.ic_launcher_round, R.drawable.wg_pause, R.drawable.wg_weiter), bilder(id, MITTEL))
        wirt.aufrufen("weiter")
        // 1 stands for a bitmap: title 2's cover has replaced the icon.
        warteAuf { bilder(id, KLEIN) == listOf(1, R.drawable.wg_pause) }
        wirt.widgetTippen(id, "Titel 2", KLEIN)
        assertEquals(MainActivity::class.java.name to "agilemusic://song/titel-2", geoeffnet())
    }
}
