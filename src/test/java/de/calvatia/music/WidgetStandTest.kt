/*
 * Checks the widget's stored state in the widget preferences: the current title's texts, whether
 * it plays, and its cover, which comes from the downloaded file when the cover server lacks it.
 */
package de.calvatia.music

import android.content.Context
import de.calvatia.music.widget.WidgetStand
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class WidgetStandTest : MitServer() {
    @Test
    fun speichertStandUndDasLokaleCover() {
        wirt.aufrufen("herunterladen", JSONObject().put("id", "lied-1").put("url", "https://music.example/songs/lied-1.m4a")
            .put("cover", "https://music.example/covers/lied-1.png"))
        // The cover server lacks this cover: only the downloaded one can show.
        // The title before has its cover on the cover server; moving on at once still leaves this title's cover.
        wirt.schlange(eintrag(2).put("cover", "https://cover-server.example/covers/lied-2.png"),
            eintrag(1).put("id", "lied-1").put("ki", false).put("cover", "https://cover-server.example/fehlt.png"))
        wirt.aufrufen("weiter")
        val p = wirt.app.getSharedPreferences("widget", Context.MODE_PRIVATE)
        warteAuf { p.getString("coverId", null) == "lied-1" }
        // The cover is stored by a later background job than coverId, so a second more passes
        // before it is read.
        Thread.sleep(1000)
        assertEquals("lied-1" to 300, p.getString("coverId", null) to WidgetStand.cover(wirt.app)?.width)
        assertEquals(listOf("Titel 1", "K1", "titel-1", true, true),
            listOf(p.getString("titel", ""), p.getString("kuenstler", ""), p.getString("slug", ""), p.getBoolean("spielt", false), p.getBoolean("hat", false)))
        wirt.aufrufen("pause")
        // Read without waiting: the pause has been stored by the time the call returns.
        assertEquals(false, p.getBoolean("spielt", true))
    }
}
