/*
 * Checks replacing the queue: with behalten the playing title goes on at its position in the new
 * list without a title change event, and bad calls are rejected with a message naming the fault.
 */
package de.calvatia.music

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SchlangeTest {
    private val wirt = Wirt()

    @Test
    fun behaltenLaesstDenLaufendenTitelWeiterspielen() {
        wirt.schlange(eintrag(1), eintrag(2), mehr = JSONObject().put("index", 1))
        wirt.zeit(4000)
        val bisher = wirt.ereignisse.size
        // s2 played at index 1 for 4 s; in the new queue it sits at index 2 and keeps its 4000 ms.
        wirt.schlange(eintrag(3), eintrag(4), eintrag(2), mehr = JSONObject().put("index", 2).put("behalten", true))
        val s = wirt.stand()
        assertEquals(listOf("s3", "s4", "s2"), ids(s))
        assertEquals(2, s.getInt("index"))
        assertEquals(4000, s.getLong("position_ms"))
        assertTrue(s.getBoolean("spielt"))
        assertTrue(wirt.ereignisse.drop(bisher).none { it.first == "titelwechsel" })
    }

    @Test
    fun falscheEintraegeWerdenAbgelehnt() {
        assertEquals("leer", wirt.schlange().fehler)
        assertEquals("nur https", wirt.schlange(eintrag(1).put("url", "http://music.example/s1.m4a")).fehler)
        // The message is the JSON library's text for the missing key.
        assertEquals("No value for eid", wirt.schlange(eintrag(1).apply { remove("eid") }).fehler)
    }
}
