/*
 * Plays two 3 s titles to the queue's end, then checks state and events: stopped on the last
 * index, two title changes whose previous title ended normally, one end event, and playing
 * reported along the way.
 */
package de.calvatia.music

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StandEreignisseTest {
    private val wirt = Wirt()

    @Test
    fun standUndEreignisseBisZumEndeDerSchlange() {
        wirt.schlange(eintrag(1, 3000), eintrag(2, 3000))
        // 7 s covers both titles, 6 s, with a second to spare.
        wirt.zeit(7000)
        val s = wirt.stand()
        assertEquals(listOf("s1", "s2"), ids(s))
        assertEquals(1, s.getInt("index"))
        assertFalse(s.getBoolean("spielt"))
        assertEquals(3000, s.getLong("dauer_ms"))
        assertEquals("aus", s.getString("wiederholen"))
        val vorher = wirt.ereignisse("titelwechsel").mapNotNull { it.optJSONObject("vorher") }
        assertEquals(listOf("e1", "e2"), vorher.map { it.getString("eid") })
        assertEquals(listOf("ende", "ende"), vorher.map { it.getString("grund") })
        assertEquals(1, wirt.ereignisse("ende").size)
        assertTrue(wirt.ereignisse("zustand").any { it.getBoolean("spielt") })
    }
}
