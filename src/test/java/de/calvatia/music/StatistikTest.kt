/*
 * Reports to the local Server: a title heard 30 s gets a start report, then an end report when the
 * queue moves on; one left after 20 s gets none.
 */
package de.calvatia.music

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class StatistikTest : MitServer() {
    @Test
    fun startAb30SekundenUndEndeBeimWechsel() {
        wirt.schlange(eintrag(1, 60_000), eintrag(2, 60_000), eintrag(3))
        wirt.zeit(20_000)
        wirt.aufrufen("weiter")
        // 31 s passes the 30 s mark, so s2 is reported at 30 000 ms heard and ends at 31 000.
        wirt.zeit(31_000)
        warteAuf { server.meldungen.size == 1 }
        wirt.aufrufen("weiter")
        warteAuf { server.meldungen.size == 2 }
        // No report for the first title, heard only 20 s: the reports go out one after another.
        val (start, ende) = server.meldungen.map { JSONObject(it) }
        assertEquals(listOf("s2", "start", 30_000L, 30_000L, "app"),
            listOf(start["song_id"], start["art"], start.getLong("gehoert_ms"), start.getLong("position_ms"), start["quelle"]))
        assertEquals(listOf("s2", "ende", 31_000L), listOf(ende["song_id"], ende["art"], ende.getLong("gehoert_ms")))
    }
}
