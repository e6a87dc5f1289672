/*
 * Drives the player through the plugin's transport calls and checks index, position and playing
 * after each: pause holds the position, seeks go where asked, and stopp empties the queue so
 * abspielen does nothing.
 */
package de.calvatia.music

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransportTest {
    private val wirt = Wirt()

    private fun pruefe(index: Int, positionMs: Long, spielt: Boolean = true) {
        val s = wirt.stand()
        assertEquals(index, s.getInt("index"))
        assertEquals(positionMs, s.getLong("position_ms"))
        assertEquals(spielt, s.getBoolean("spielt"))
    }

    @Test
    fun transportSteuertDenSpieler() {
        wirt.schlange(eintrag(1), eintrag(2), eintrag(3))
        wirt.zeit(5000)
        wirt.aufrufen("pause")
        wirt.zeit(3000)
        // 5 s played, then 3 s paused: the position stays at 5000.
        pruefe(0, 5000, spielt = false)
        wirt.aufrufen("abspielen")
        wirt.aufrufen("springe", JSONObject().put("ms", 12000))
        wirt.zeit(1000)
        pruefe(0, 13000)
        wirt.aufrufen("weiter")
        wirt.zeit(2000)
        // Two seconds into title 2, zurueck goes to the previous title's start; at index 0 it
        // restarts that title.
        wirt.aufrufen("zurueck")
        pruefe(0, 0)
        wirt.zeit(4000)
        wirt.aufrufen("zurueck")
        pruefe(0, 0)
        wirt.aufrufen("springeIndex", JSONObject().put("index", 2).put("startMs", 1500))
        pruefe(2, 1500)
        wirt.aufrufen("stopp")
        pruefe(-1, 0, spielt = false)
        wirt.aufrufen("abspielen")
        assertFalse(wirt.stand().getBoolean("spielt"))
    }
}
