/*
 * Keeps downloaded songs and covers as files in a private downloads folder under the app's files
 * directory, indexed by a JSON array manifest in that same folder. Reads go through liste, which
 * parses the manifest fresh each time, and both writers replace it through schreiben.
 * herunterladen fetches audio and cover via laden, which streams into a partial file and renames
 * it onto the target, then rewrites the manifest under the object's lock. loeschen and fuerWeb
 * read the same entries to remove files or expose absolute paths.
 */
package de.calvatia.music

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Heruntergeladene Songs leben in filesDir/downloads – Android verwaltet den Platz,
    bei Deinstallation sind sie weg. Manifest: downloads.json.
    Format-Treue: exakt die Bytes, kein Transkodieren, kein Tagging. */
object Ablage {
    /**
     * Creates the folder on every call if it is missing, so callers never check that it exists.
     */
    private fun ordner(c: Context): File = File(c.filesDir, "downloads").apply { mkdirs() }
    private fun index(c: Context) = File(ordner(c), "downloads.json")

    /**
     * Any read or parse failure, including a manifest that does not exist yet, yields an empty
     * array, so callers see no downloads rather than an error.
     */
    @Synchronized
    fun liste(c: Context): JSONArray = try { JSONArray(index(c).readText()) } catch (e: Exception) { JSONArray() }

    /**
     * Writes the whole array to a sibling file and renames it over the manifest, so the index is
     * replaced in one step instead of being rewritten in place.
     */
    @Synchronized
    private fun schreiben(c: Context, a: JSONArray) {
        val tmp = File(ordner(c), "downloads.json.neu")
        tmp.writeText(a.toString()); tmp.renameTo(index(c))
    }

    /**
     * Returns null for an unknown id, a missing file or a zero-length file; a missing datei key
     * resolves to the folder itself, which fails isFile.
     */
    fun datei(c: Context, id: String): File? =
        eintrag(c, id)?.optString("datei")?.let { File(ordner(c), it) }?.takeIf { it.isFile && it.length() > 0 }

    /**
     * An empty coverDatei means no cover was stored for this entry.
     */
    fun coverDatei(c: Context, id: String): File? =
        eintrag(c, id)?.optString("coverDatei")?.takeIf { it.isNotEmpty() }
            ?.let { File(ordner(c), it) }?.takeIf { it.isFile }

    /**
     * Scans a freshly parsed manifest; the first entry with a matching id wins.
     */
    private fun eintrag(c: Context, id: String): JSONObject? {
        val a = liste(c)
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i)
            if (o?.optString("id") == id) return o
        }
        return null
    }

    /** Nur Adressen vom eigenen Server werden heruntergeladen. */
    fun erlaubt(url: String) = url.startsWith("https://music.example/")

    /** Lädt eine Server-Adresse nach [ziel] – atomar (Teil-Datei, Umbenennen). Meldet den
     *  Fortschritt 0…1, wenn der Server die Größe bekannt gibt. Genutzt von herunterladen()
     *  für Song und Cover. */
    @Throws(IOException::class)
    fun laden(url: String, ziel: File, fortschritt: ((Double) -> Unit)? = null): Long {
        require(erlaubt(url)) { "Adresse nicht erlaubt" }
        val con = URL(url).openConnection() as HttpURLConnection
        con.connectTimeout = 15_000; con.readTimeout = 30_000
        con.setRequestProperty("user-agent", "AgileMusicApp/${Spieler.fassung} (Android)")
        try {
            // Any status other than 200 throws IllegalStateException, and the finally block still
            // disconnects.
            check(con.responseCode == 200) { "HTTP ${con.responseCode}" }
            // This is -1 when the server sends no length; progress is then reported only once, as
            // 1.0 after the rename.
            val gesamt = con.contentLengthLong   // Content-Length
            // The partial file sits next to the target, so the target name only appears once every
            // byte has been written.
            val tmp = File(ziel.parentFile, ziel.name + ".teil")
            var bytes = 0L
            var letzter = 0L
            con.inputStream.use { ins -> tmp.outputStream().use { out ->
                val puffer = ByteArray(65_536)
                while (true) {
                    val n = ins.read(puffer); if (n < 0) break
                    out.write(puffer, 0, n); bytes += n
                    // Throttles callbacks to about one per 256 KiB: with gesamt 1,048,576 and full
                    // 65,536-byte reads, they fire at 327,680 (0.3125), 655,360 (0.625) and
                    // 983,040 (0.9375), then 1.0 after the rename.
                    if (gesamt > 0 && bytes - letzter > 256 * 1024) {
                        letzter = bytes; fortschritt?.invoke(bytes.toDouble() / gesamt)
                    }
                }
            }}
            check(tmp.renameTo(ziel)) { "Umbenennen" }
            fortschritt?.invoke(1.0)
            return bytes
        } finally { con.disconnect() }
    }

    /** Lädt Audio + Cover aus der Manifest-Zeile. Blockiert → nur im Hintergrund-Thread.
     *  Wirft bei Fehlern beim Audio; Fehler beim Cover werden übergangen. */
    @Throws(IOException::class, JSONException::class)
    fun herunterladen(c: Context, d: JSONObject, fortschritt: (Double) -> Unit): Long {
        val id = d.getString("id")
        // Restricts the id to letters, digits and hyphens, 1 to 64 characters, because it becomes
        // the file name of both audio and cover.
        require(id.matches(Regex("^[A-Za-z0-9-]{1,64}$"))) { "id" }
        val url = d.getString("url")
        // The extension follows the URL suffix with m4a as fallback: a URL ending in .opus saves
        // as <id>.opus, one ending in .aac as <id>.m4a.
        val endung = when {
            url.endsWith(".webm") -> "webm"; url.endsWith(".opus") -> "opus"
            url.endsWith(".mp3") -> "mp3"; else -> "m4a"
        }
        val audio = File(ordner(c), "$id.$endung")
        // An audio failure propagates from here, before the manifest is touched, so any existing
        // entry for this id stays as it was.
        val bytes = laden(url, audio, fortschritt)
        var coverName = ""
        // A missing cover or one failing erlaubt is skipped; a failed cover download leaves
        // coverName empty, so the entry records no cover file.
        d.optString("cover").takeIf { erlaubt(it) }?.let { cover ->
            try {
                laden(cover, File(ordner(c), "$id.jpg")); coverName = "$id.jpg"
            } catch (e: Exception) {
            }   // Cover-Fehler ist okay
        }
        // Holds the same monitor as the @Synchronized methods while reading, filtering and
        // rewriting, so a concurrent loeschen or download cannot drop this update.
        synchronized(this) {
            val z = liste(c)
            val neu = JSONArray()
            for (i in 0 until z.length()) {
                val o = z.optJSONObject(i) ?: continue
                // Removes any older entry with this id, so downloading again replaces it instead
                // of duplicating it.
                if (o.optString("id") != id) neu.put(o)
            }
            // ki defaults to true when the row lacks it; at records the download time as an
            // ISO-8601 instant.
            neu.put(JSONObject()
                .put("id", id).put("slug", d.optString("slug"))
                .put("titel", d.optString("titel")).put("kuenstler", d.optString("kuenstler"))
                .put("album", d.optString("album")).put("ki", d.optBoolean("ki", true))
                .put("url", url).put("cover", d.optString("cover")).put("bytes", bytes)
                .put("datei", audio.name).put("coverDatei", coverName)
                .put("at", Instant.now().toString()))
            schreiben(c, neu)
        }
        return bytes
    }

    /**
     * Deletes the files of each matching entry and rewrites the manifest without them; non-object
     * entries are dropped too, and an unknown id rewrites it unchanged.
     */
    @Synchronized
    fun loeschen(c: Context, id: String) {
        val z = liste(c); val neu = JSONArray()
        for (i in 0 until z.length()) {
            val o = z.optJSONObject(i) ?: continue
            if (o.optString("id") == id) {
                File(ordner(c), o.optString("datei")).delete()
                o.optString("coverDatei").takeIf { it.isNotEmpty() }?.let { File(ordner(c), it).delete() }
            } else neu.put(o)
        }
        schreiben(c, neu)
    }

    /** Für die Web-Ansicht: datei → absoluter Pfad auf diesem Gerät.
     *  Nur Einträge, deren Audiodatei noch wirklich da ist. */
    @Throws(JSONException::class)
    fun fuerWeb(c: Context): JSONArray {
        val z = liste(c); val neu = JSONArray()
        for (i in 0 until z.length()) {
            // Works on a copy made through the JSON text; unlike the other loops, a non-object
            // entry throws JSONException here.
            val o = JSONObject(z.getJSONObject(i).toString())
            val audio = File(ordner(c), o.optString("datei"))
            // Entries whose audio file is gone are left out of the result but stay in the
            // manifest.
            if (!audio.isFile) continue
            o.put("datei", audio.absolutePath)
            // An empty cover name becomes JSON null rather than an empty string.
            o.put("coverDatei", o.optString("coverDatei").takeIf { it.isNotEmpty() }
                ?.let { File(ordner(c), it).absolutePath } ?: JSONObject.NULL)
            neu.put(o)
        }
        return neu
    }

    /**
     * Sums everything in the folder, including the manifest and any partial or temporary files; 0
     * if listing fails.
     */
    fun belegt(c: Context): Long = ordner(c).listFiles()?.sumOf { it.length() } ?: 0L
}
