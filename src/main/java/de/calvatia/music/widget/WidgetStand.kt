/*
 * Keeps the widget's displayed state: title, subtitle and slug go into the "widget"
 * SharedPreferences, and the cover goes into a cached PNG. speichern writes the text at once, then
 * queues the cover loading and the refresh of every MusikWidget on a one-thread IO scope. cover
 * reads back the file that this job wrote.
 */
package de.calvatia.music.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.content.edit
import androidx.glance.appwidget.updateAll
import de.calvatia.music.Ablage
import de.calvatia.music.Spieler
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Lokaler Widget-Stand: Titel, Untertitel, Spielt/Pausiert und das Cover als
 * Bitmap in einer Datei.
 */
object WidgetStand {

    /**
     * SupervisorJob keeps one failed cover job from cancelling later launches. The jobs run one at a
     * time, in order, so an older cover never overwrites a newer one.
     */
    private val bereich = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    /**
     * Held only in memory, so it resets with the process and the first call after a restart always
     * writes.
     */
    private var letzterSchluessel = ""

    /** Speichert den Stand und aktualisiert die Widgets, wenn sich Titel oder Spielzustand geändert hat. */
    fun speichern(c: Context, s: Spieler) {
        val p = s.player
        // getOrNull yields null when the player's index falls outside eintraege, for example index
        // 0 with an empty list.
        val eintrag = if (p != null) s.eintraege.getOrNull(p.currentMediaItemIndex) else null
        val spielt = p != null && p.playWhenReady && p.mediaItemCount > 0
        // Example: eid 42 while playing gives "42|true"; with no entry it gives "null|false". A
        // repeat of the same key returns early.
        val schluessel = "${eintrag?.eid}|$spielt"
        if (schluessel == letzterSchluessel) return
        letzterSchluessel = schluessel

        val prefs = c.getSharedPreferences("widget", Context.MODE_PRIVATE)
        prefs.edit {
            // Without an entry the old text fields stay in place, so the widget keeps the last
            // title.
            if (eintrag != null) {
                putString("titel", eintrag.titel)
                putString("kuenstler", s.untertitel(eintrag))
                putString("slug", eintrag.slug)
            }
            putBoolean("spielt", spielt)
            // Once any entry has been stored, "hat" stays true.
            putBoolean("hat", eintrag != null || prefs.getBoolean("hat", false))
        }

        val ctx = c.applicationContext
        bereich.launch {
            // coverId names the item the cached file belongs to, and a cover is fetched only when
            // the id changes.
            val alt = prefs.getString("coverId", null)
            if (eintrag != null && alt != eintrag.id) {
                coverHolen(ctx, eintrag.id, eintrag.cover)
                prefs.edit { putString("coverId", eintrag.id) }
            }
            // The update runs after the cover step in the same job, so the redraw sees the new
            // file. Errors are ignored.
            try { MusikWidget().updateAll(ctx) } catch (_: Exception) { }
        }
    }

    private fun coverHolen(c: Context, id: String, url: String) {
        val zielDatei = File(c.cacheDir, "widget-cover.png")
        var bmp: Bitmap? = null
        try {
            // A locally stored cover wins; the network is used only for URLs with this prefix.
            val abgelegt = Ablage.coverDatei(c, id)
            if (abgelegt != null) {
                bmp = BitmapFactory.decodeFile(abgelegt.absolutePath)
            } else if (url.startsWith("https://cover-server.example/")) {
                val verbindung = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 8000
                }
                try { bmp = verbindung.inputStream.use { BitmapFactory.decodeStream(it) } } finally { verbindung.disconnect() }
            }
        } catch (_: Exception) { bmp = null }
        // Deleting the file makes cover() return null instead of showing the previous item's
        // image.
        if (bmp == null) { zielDatei.delete(); return }
        // klein skalieren
        val skaliert = Bitmap.createScaledBitmap(bmp, 300, 300, true)
        // PNG is lossless, so the quality value 100 has no effect on the output.
        zielDatei.outputStream().use { skaliert.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun cover(c: Context): Bitmap? {
        val datei = File(c.cacheDir, "widget-cover.png")
        // The file is decoded on each call; with no file, the result is null.
        return if (datei.isFile) BitmapFactory.decodeFile(datei.absolutePath) else null
    }
}
