/*
 * Downloads through the plugin from a local Server that serves a fresh temp folder: laden writes
 * random bytes for an audio and a cover file there and fetches both. Tests check progress events,
 * the download list, that deleting removes the file and frees its space, and that bad ids,
 * disallowed hosts and missing files are rejected without an entry.
 */
package de.calvatia.music

import java.io.File
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DownloadTest : MitServer(File.createTempFile("dateien", "").apply { delete(); mkdirs() }) {
    @After
    fun aufraeumen() { ordner.deleteRecursively() }

    private fun laden(id: String, groesse: Int): JSONObject {
        File(ordner, "$id.mp3").writeBytes(Random.nextBytes(groesse))
        File(ordner, "$id.jpg").writeBytes(Random.nextBytes(100))
        return wirt.aufrufen("herunterladen", JSONObject().put("id", id).put("url", "https://music.example/$id.mp3")
            .put("cover", "https://music.example/$id.jpg").put("titel", "Titel $id")).ergebnis!!
    }

    private fun downloads() = wirt.aufrufen("downloads").ergebnis!!.getJSONArray("downloads")

    @Test
    fun herunterladenMitFortschrittUndListe() {
        assertEquals(700_000, laden("s1", 700_000).getInt("bytes"))
        val anteile = wirt.ereignisse("download").map { it.getDouble("anteil") }
        // Progress needs more than two events, strictly rising, ending at exactly 1.0.
        assertTrue(anteile.size > 2 && anteile.zipWithNext().all { (a, b) -> a < b } && anteile.last() == 1.0)
        val d = downloads().getJSONObject(0)
        assertEquals("Titel s1", d.getString("titel"))
        assertEquals(700_000L, File(d.getString("datei")).length())
        assertTrue(File(d.getString("coverDatei")).isFile)
    }

    @Test
    fun loeschenUndSpeicher() {
        laden("s1", 1000)
        laden("s2", 2000)
        val belegt = wirt.aufrufen("speicher").ergebnis!!.getLong("belegt")
        // The files sum to 1000 + 2000 audio bytes and 2 × 100 cover bytes, 3200, and belegt must
        // exceed it.
        assertTrue(belegt > 3200)
        val datei = downloads().getJSONObject(0).getString("datei")
        wirt.aufrufen("downloadLoeschen", JSONObject().put("id", "s1"))
        assertEquals("s2", downloads().getJSONObject(0).getString("id"))
        assertEquals(1, downloads().length())
        assertFalse(File(datei).exists())
        // Deleting s1 must free more than its 1000-byte audio file.
        assertTrue(wirt.aufrufen("speicher").ergebnis!!.getLong("belegt") < belegt - 1000)
    }

    @Test
    fun falscheDownloadsWerdenAbgelehnt() {
        fun fehler(id: String, url: String) = wirt.aufrufen("herunterladen", JSONObject().put("id", id).put("url", url)).fehler
        assertEquals("Adresse nicht erlaubt", fehler("s1", "https://cover-server.example/s1.mp3"))
        // An id with a path step is rejected with the message id.
        assertEquals("id", fehler("../s1", "https://music.example/s1.mp3"))
        // The server answers 404 for a name missing from the folder, and the message carries that
        // status.
        assertEquals("HTTP 404", fehler("s1", "https://music.example/fehlt.mp3"))
        assertEquals(0, downloads().length())
    }
}
