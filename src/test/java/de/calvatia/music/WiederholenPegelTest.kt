/*
 * Checks repeat modes and level: volume is the level factor times the title's gain, capped at 1;
 * repeat one replays title 1, repeat all wraps from the last title to the first, and an unknown
 * mode becomes off.
 */
package de.calvatia.music

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WiederholenPegelTest {
    private val wirt = Wirt()

    @Test
    fun wiederholenUndPegel() {
        wirt.schlange(eintrag(1, 5000, gain = 0.5), eintrag(2, 5000, gain = 2.0))
        wirt.aufrufen("pegel", JSONObject().put("faktor", 0.8))
        // 0.8 × gain 0.5 gives 0.4.
        assertEquals(0.4f, Spieler.player!!.volume, 0.001f)
        wirt.aufrufen("wiederholen", JSONObject().put("modus", "eins"))
        wirt.zeit(6000)
        val wechsel = wirt.ereignisse("titelwechsel").last()
        assertEquals("e1", wechsel.getString("eid"))
        assertEquals("ende", wechsel.getJSONObject("vorher").getString("grund"))
        assertEquals("eins", wirt.stand().getString("wiederholen"))
        wirt.aufrufen("wiederholen", JSONObject().put("modus", "alle"))
        wirt.aufrufen("weiter")
        // 0.8 × 2.0 is more than full volume.
        assertEquals(1f, Spieler.player!!.volume, 0.001f)
        wirt.zeit(5000)
        // Title 2 lasts 5 s, so after 5 s repeat all has wrapped to index 0.
        assertEquals(0, wirt.stand().getInt("index"))
        wirt.aufrufen("wiederholen", JSONObject().put("modus", "quer"))
        assertEquals("aus", wirt.stand().getString("wiederholen"))
    }
}
