/*
 * Downloads s1 and its cover from the local Server, then queues s1 and s2: s1 plays from its
 * stored file with the stored cover, even though its entry names another cover URL, and s2, not
 * downloaded, plays from its https URL.
 */
package de.calvatia.music

import android.net.Uri
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** Spieler keeps the context of its first test, so this test has a JVM of its own. */
class DownloadSpielenTest : MitServer(File.createTempFile("dateien", "").apply { delete(); mkdirs() }) {
    @After
    fun aufraeumen() { ordner.deleteRecursively() }

    @Test
    fun heruntergeladenerTitelSpieltAusDerDatei() {
        // The server folder is a fresh temp directory; these bytes are what the download fetches.
        File(ordner, "s1.mp3").writeBytes(ByteArray(1000) { 1 })
        File(ordner, "s1.jpg").writeBytes(ByteArray(100) { 2 })
        wirt.aufrufen("herunterladen", JSONObject().put("id", "s1").put("url", "https://music.example/s1.mp3")
            .put("cover", "https://music.example/s1.jpg"))
        wirt.schlange(eintrag(1).put("cover", "https://cover-server.example/c1.jpg"), eintrag(2))
        val d = wirt.aufrufen("downloads").ergebnis!!.getJSONArray("downloads").getJSONObject(0)
        val item = Spieler.player!!.currentMediaItem!!
        // The download list gives the stored paths, which must match the item's uri and artwork.
        assertEquals(Uri.fromFile(File(d.getString("datei"))), item.localConfiguration!!.uri)
        assertEquals(Uri.fromFile(File(d.getString("coverDatei"))), item.mediaMetadata.artworkUri)
        wirt.aufrufen("weiter")
        assertEquals("https://music.example/s2.m4a", Spieler.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
    }
}
