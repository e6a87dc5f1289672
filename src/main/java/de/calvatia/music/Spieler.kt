package de.calvatia.music

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import de.calvatia.music.widget.WidgetStand
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/* Gemeinsame Wiedergabe für App, Dienst und Widget.
 *
 * Misst, wie lange ein Titel wirklich gehört wurde, und meldet ab 30 Sekunden
 * einen Start an die Statistik.
 */
object Spieler {

    data class Eintrag(
        val id: String,
        val eid: String,
        val url: String,
        val titel: String,
        val kuenstler: String,
        val album: String,
        val cover: String,
        val slug: String,
        val gain: Float,
        val dauerMs: Long,
        val quelle: String,
        val ki: Boolean = true,
    )

    private lateinit var app: Context
    private val haupt = Handler(Looper.getMainLooper())
    private val netz = Executors.newSingleThreadExecutor()

    val eintraege = mutableListOf<Eintrag>()           // die Schlange, wie sie gespielt wird
    var like = false; private set
    @Volatile var likeGeaendert: ((Boolean) -> Unit)? = null
    var faktor = 1.0f; private set                      // Lautstärke des Nutzers insgesamt

    /** Rückmeldungen nach außen, mit Name und Daten. */
    @Volatile var melder: ((String, JSONObject) -> Unit)? = null

    var player: ExoPlayer? = null; private set
    @Volatile var dienstLaeuft = false   // ob der Wiedergabedienst läuft

    // ----- Die Messung eines Hörens -----
    private var gehoertMs = 0L
    private var startGemeldet = false
    private var letzterTick = 0L
    private var aktEid: String? = null
    private var schlafBis = 0L
    private var titelEnde = false
    private var amTitelende = false    // ob das letzte Pausieren das am Titelende war

    // ----- App-Version, auch für den User-Agent -----
    var fassung = "1.0.0"

    const val BASIS = "https://klangdienst.example"

    /** Auf dem Hauptthread ausführen; ist man schon dort, sofort. */
    fun auf(f: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) f() else haupt.post { f() }
    }

    fun init(ctx: Context) {
        // Later calls do nothing. Keeping only the application context avoids holding an Activity.
        if (::app.isInitialized) return
        app = ctx.applicationContext
        fassung = try { app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "1.0.0" } catch (_: Exception) { "1.0.0" }
    }

    fun dienstStarten() {
        // Relies on the service keeping dienstLaeuft current. A failed start is ignored.
        if (dienstLaeuft) return   // läuft der Dienst schon, gibt es nichts zu tun
        try { app.startService(Intent(app, WiedergabeDienst::class.java)) } catch (_: Exception) {}
    }

    /** Einen Befehl nach außen melden. */
    fun befehl(name: String) { melden("befehl", JSONObject().put("befehl", name)) }

    /** Den Player einmal anlegen und danach wiederverwenden. */
    fun sicherstellen(): ExoPlayer {
        player?.let { return it }
        val audioAttribute = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()
        val neu = ExoPlayer.Builder(app)
            .setAudioAttributes(audioAttribute, true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build().apply { addListener(beobachter) }
        player = neu
        // Runs once, because the player is created only once. The tick then reposts itself for the
        // life of the process.
        haupt.post(takt)                       // der Takt läuft ab dem Anlegen
        return neu
    }

    /** Künstlerzeile, bei KI-Titeln mit Hinweis. */
    fun untertitel(e: Eintrag): String {
        val hinweis = if (e.ki) " · ${app.getString(R.string.ki_generiert)}" else ""
        return e.kuenstler + hinweis
    }

    /** Ein Eintrag als MediaItem mit den Metadaten für die Systemoberflächen. */
    fun mediaItem(e: Eintrag): MediaItem {
        val datei = Ablage.datei(app, e.id)
        // A locally stored cover wins. Otherwise only https addresses are used as artwork.
        val cover = Ablage.coverDatei(app, e.id)?.let { Uri.fromFile(it) }
            ?: e.cover.takeIf { it.startsWith("https://") }?.let { Uri.parse(it) }
        val extras = Bundle().apply {
            putString("id", e.id); putString("slug", e.slug); putString("quelle", e.quelle)
            putBoolean("ki_generiert", e.ki)
        }
        val meta = MediaMetadata.Builder()
            .setTitle(e.titel).setArtist(untertitel(e)).setSubtitle(untertitel(e))
            .setAlbumTitle(e.album.ifEmpty { e.titel }).setArtworkUri(cover)
            .setIsPlayable(true).setIsBrowsable(false)
            .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC).setExtras(extras)
            .apply { if (e.dauerMs > 0) setDurationMs(e.dauerMs) }.build()
        return MediaItem.Builder().setMediaId(e.eid)
            .setUri(datei?.let { Uri.fromFile(it) } ?: Uri.parse(e.url))
            .setMediaMetadata(meta).build()
    }

    /**
     * Eine Schlange anlegen. Mit [behalten] gilt: läuft der Titel an [index] schon,
     * bleibt die Wiedergabe ungestört und nur Davor und Danach werden ausgetauscht.
     */
    fun schlange(neu: List<Eintrag>, index: Int, startMs: Long, abspielen: Boolean, wiederholen: String, behalten: Boolean) {
        val p = sicherstellen()
        dienstStarten()
        // Out-of-range indices are clamped. A negative index becomes 0 and one past the end
        // becomes the last entry.
        val i = index.coerceIn(0, (neu.size - 1).coerceAtLeast(0))
        val laeuftEid = p.currentMediaItem?.mediaId
        // Keeping the player only works when the chosen entry's eid equals the running media ID.
        // An empty neu gives i = 0 and no entry, so it always takes the rebuild path.
        val tauschen = behalten && laeuftEid != null && neu.getOrNull(i)?.eid == laeuftEid && p.mediaItemCount > 0
        if (tauschen) {
            val pos = p.currentMediaItemIndex
            // Items after the current one go first, so pos still points at the running item when
            // the earlier ones are removed. Only the current item stays, so no transition is
            // raised.
            if (pos + 1 < p.mediaItemCount) p.removeMediaItems(pos + 1, p.mediaItemCount)
            if (pos > 0) p.removeMediaItems(0, pos)
            // With neu of size 5 and i = 2, entries 0..1 are put before the running item and
            // entries 3..4 after it, so the player order matches eintraege again.
            p.addMediaItems(0, neu.subList(0, i).map { mediaItem(it) })
            p.addMediaItems(neu.subList(i + 1, neu.size).map { mediaItem(it) })
            eintraege.clear(); eintraege.addAll(neu)
        } else {
            // This must run before eintraege.clear(), because abschliessen looks up aktEid in
            // eintraege. Clearing first would drop the end report.
            abschliessen("wechsel")
            eintraege.clear(); eintraege.addAll(neu)
            p.setMediaItems(neu.map { mediaItem(it) }, i, startMs.coerceAtLeast(0))
            p.prepare()
            neuerTitel()
        }
        wiederholenSetzen(wiederholen)
        pegelAnwenden()
        p.playWhenReady = abspielen
        // Ist die Wiedergabe schon zu Ende, an den gewünschten Titel zurückspringen.
        if (abspielen && p.playbackState == Player.STATE_ENDED) p.seekTo(i, startMs)
        WidgetStand.speichern(app, Spieler)
    }

    /** Zu einem Titel der Schlange springen; ungültige Indizes werden übergangen. */
    fun springeIndex(index: Int, startMs: Long, abspielen: Boolean) {
        val p = player ?: return
        if (index < 0 || index >= p.mediaItemCount) return
        dienstStarten()
        // The listen is closed only on a real title change, so seeking within the same title keeps
        // counting.
        if (index != p.currentMediaItemIndex) abschliessen("wechsel")
        p.seekTo(index, startMs.coerceAtLeast(0))
        if (p.playbackState == Player.STATE_IDLE || p.playbackState == Player.STATE_ENDED) p.prepare()
        p.playWhenReady = abspielen
    }

    fun wiederholenSetzen(m: String) {
        // Any unknown mode turns repeat off.
        player?.repeatMode = when (m) { "eins" -> Player.REPEAT_MODE_ONE; "alle" -> Player.REPEAT_MODE_ALL; else -> Player.REPEAT_MODE_OFF }
    }

    fun pegel(f: Float) { faktor = f.coerceIn(0f, 1f); pegelAnwenden() }

    /** Pegel ist die Lautstärke des Nutzers mal die Anhebung des Titels mal Ausblenden. */
    private fun pegelAnwenden() {
        val p = player ?: return
        val gain = eintraege.getOrNull(p.currentMediaItemIndex)?.gain ?: 1f
        var v = faktor * gain
        if (schlafBis > 0) {
            val rest = schlafBis - System.currentTimeMillis()
            // The volume scales linearly with the remaining time, so 4000 ms left gives 0.4 of the
            // level. Once the time has passed, rest is negative and the level is 0.
            if (rest < 10_000) v *= (rest / 10_000f).coerceIn(0f, 1f)   // in den letzten zehn Sekunden ausblenden
        }
        // The title gain can raise v above the user factor, but the player volume never goes above
        // 1.
        p.volume = v.coerceIn(0f, 1f)
    }

    fun schlaf(bisMs: Long?, ende: Boolean) {
        schlafBis = bisMs ?: 0L
        titelEnde = ende
        player?.setPauseAtEndOfMediaItems(ende)   // mit [ende] am Titelende pausieren
        pegelAnwenden()
    }

    fun likeSetzen(an: Boolean) {
        like = an
        likeGeaendert?.invoke(an)
    }

    fun stopp() {
        abschliessen("wechsel")
        player?.stop(); player?.clearMediaItems(); eintraege.clear()
        WidgetStand.speichern(app, Spieler)
    }

    /** Der aktuelle Zustand der Wiedergabe als JSON, auf Wunsch mit der Schlange. */
    fun stand(mitSchlange: Boolean = false): JSONObject {
        val p = player
        val o = JSONObject()
        // This reports -1 when there is no player or the list is empty.
        o.put("index", if (p == null || p.mediaItemCount == 0) -1 else p.currentMediaItemIndex)
        o.put("eid", p?.currentMediaItem?.mediaId ?: JSONObject.NULL)
        // Buffering with playWhenReady counts as playing, so the UI does not flicker to paused.
        o.put("spielt", p?.isPlaying == true || (p?.playWhenReady == true && p.playbackState == Player.STATE_BUFFERING))
        o.put("laedt", p?.playbackState == Player.STATE_BUFFERING)
        o.put("position_ms", p?.currentPosition ?: 0L)
        // Kennt der Player die Dauer nicht, gilt die Dauer aus dem Eintrag.
        val dauer = p?.duration?.takeIf { it != C.TIME_UNSET }
        // Before the player knows the length, the entry's dauerMs is used, and 0 if there is no
        // entry.
        o.put("dauer_ms", dauer ?: (eintraege.getOrNull(p?.currentMediaItemIndex ?: -1)?.dauerMs ?: 0L))
        o.put("gehoert_ms", gehoertMs)
        o.put("fehler", p?.playerError?.let { fehlerArt(it) } ?: JSONObject.NULL)
        if (mitSchlange) {
            val arr = JSONArray(); eintraege.forEach { arr.put(JSONObject().put("id", it.id).put("eid", it.eid).put("quelle", it.quelle)) }
            o.put("eintraege", arr)
            o.put("wiederholen", when (p?.repeatMode) {
                Player.REPEAT_MODE_ONE -> "eins"; Player.REPEAT_MODE_ALL -> "alle"; else -> "aus"
            })
        }
        return o
    }

    /** Netzfehler von anderen Ladefehlern unterscheiden. */
    private fun fehlerArt(e: PlaybackException): String = when (e.errorCode) {
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "offline"
        else -> "laden"
    }

    /**
     * A throwing listener must not break the tick or the player callbacks.
     */
    private fun melden(name: String, o: JSONObject) { try { melder?.invoke(name, o) } catch (_: Exception) {} }

    /* ===== Die Messung eines Hörens ===== */

    private val takt = object : Runnable {
        private var takte = 0               // ein Zustand je 5 Takte
        override fun run() {
            val p = player
            val jetzt = SystemClock.elapsedRealtime()
            if (p != null) {
                if (p.isPlaying) {
                    // Each tick adds the wall time since the last tick, capped at 2000 ms. After a
                    // 45 s stall only 2 s count, and a clock jump backwards adds 0.
                    gehoertMs += (jetzt - letzterTick).coerceIn(0, 2000)   // ein langer Aussetzer erfindet kein Hören
                    if (!startGemeldet && gehoertMs >= 30_000) {
                        startGemeldet = true
                        aktuellerEintrag()?.let { statistik(it, "start", gehoertMs, p.currentPosition) }
                    }
                    // This sends a state report only every fifth tick while playing, about every
                    // five seconds.
                    if (++takte % 5 == 0) melden("zustand", stand())
                }
                // The sleep timer is checked once per tick, so the pause comes up to about a
                // second late. schlafBis is then 0, so the fade no longer applies.
                if (schlafBis > 0) { pegelAnwenden(); if (System.currentTimeMillis() >= schlafBis) { p.pause(); schlafBis = 0; pegelAnwenden(); melden("zustand", stand()) } }
            }
            letzterTick = jetzt
            haupt.postDelayed(this, 1000)       // ein Takt für das Hören und den Schlaf
        }
    }

    private fun aktuellerEintrag(): Eintrag? {
        val p = player ?: return null
        val e = eintraege.getOrNull(p.currentMediaItemIndex)
        // This returns null when eintraege and the player's list disagree at this index, so a
        // start is never reported for the wrong entry.
        return if (e?.eid == p.currentMediaItem?.mediaId) e else null
    }

    /** Ein neues Hören für den aktuellen Titel beginnen. */
    private fun neuerTitel() {
        aktEid = player?.currentMediaItem?.mediaId
        gehoertMs = 0; startGemeldet = false; letzterTick = SystemClock.elapsedRealtime()
    }

    /** Das laufende Hören abschließen; ein Ende geht nur an die Statistik, wenn der Start gemeldet war. */
    private fun abschliessen(grund: String): JSONObject? {
        val eid = aktEid ?: return null
        // Duplicate eids resolve to the first matching entry.
        val e = eintraege.firstOrNull { it.eid == eid } ?: return null
        val pos = player?.currentPosition ?: 0L
        if (startGemeldet) statistik(e, "ende", gehoertMs, pos)
        val vorher = JSONObject().put("id", e.id).put("eid", eid).put("gehoert_ms", gehoertMs).put("grund", grund)
        aktEid = null
        return vorher
    }

    fun statistik(e: Eintrag, art: String, gehoert: Long, pos: Long) {
        val koerper = JSONObject().put("song_id", e.id).put("art", art).put("gehoert_ms", gehoert)
            .put("position_ms", pos).put("quelle", e.quelle).put("app", true).toString()
        // A single worker keeps start and end reports in order. Failed sends are dropped without a
        // retry.
        netz.execute {       // nicht auf dem Hauptthread senden
            try {
                val v = URL("$BASIS/api/musik/wiedergabe").openConnection() as HttpURLConnection
                v.requestMethod = "POST"; v.doOutput = true; v.connectTimeout = 8000; v.readTimeout = 8000
                v.setRequestProperty("content-type", "application/json")
                v.setRequestProperty("user-agent", "KlangApp/$fassung (Android)")
                v.outputStream.use { it.write(koerper.toByteArray()) }
                // Reading the response body makes the POST complete before the connection is
                // closed.
                try { v.inputStream.use { it.readBytes() } } finally { v.disconnect() }
            } catch (_: Exception) {}
        }
    }

    /* ===== Titel nach außen geben ===== */

    private val beobachter = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            val warum = when (reason) {
                Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT,
                Player.MEDIA_ITEM_TRANSITION_REASON_AUTO -> "ende"          // ausgehört
                Player.MEDIA_ITEM_TRANSITION_REASON_SEEK -> "weiter"        // gesprungen
                else -> "wechsel"
            }
            // Eine Änderung der Liste, die den laufenden Titel behält, ist kein Titelwechsel.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED && mediaItem?.mediaId == aktEid) return
            // Bleibt der Titel derselbe, läuft das Hören weiter, außer beim Wiederholen.
            val gleicherTitel = mediaItem?.mediaId == aktEid
                && reason != Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT
            // When gleicherTitel holds, the old listen is neither closed nor reset.
            val vorher = if (gleicherTitel) null else abschliessen(warum)
            if (!gleicherTitel) neuerTitel()
            pegelAnwenden()
            melden("titelwechsel", stand().put("vorher", vorher ?: JSONObject.NULL))
            WidgetStand.speichern(app, Spieler)
        }
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Resetting the tick base here keeps the paused span out of gehoertMs when playback
            // resumes.
            letzterTick = SystemClock.elapsedRealtime()
            // Hat der Schlaf am Titelende pausiert, das Pausieren am Ende wieder abschalten.
            if (!isPlaying && titelEnde) {
                val p = player
                // Only the end-of-item pause, which onPlayWhenReadyChanged marks, switches it off,
                // so a normal pause keeps it armed.
                if (p != null && p.playbackState == Player.STATE_READY && !p.playWhenReady && amTitelende) {
                    titelEnde = false
                    p.setPauseAtEndOfMediaItems(false)
                }
            }
            melden("zustand", stand()); WidgetStand.speichern(app, Spieler)
        }
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            amTitelende = reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM
        }
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                // abschliessen returns null once aktEid is cleared, so a title that is already
                // closed is not reported twice.
                abschliessen("ende")?.let { melden("titelwechsel", stand().put("vorher", it)) }
                melden("ende", JSONObject())
            } else if (aktEid == null && playbackState != Player.STATE_IDLE) neuerTitel()   // nach dem Ende beginnt derselbe Titel ein neues Hören
            melden("zustand", stand())
        }
        override fun onPlayerError(error: PlaybackException) {
            melden("zustand", stand())
        }
    }

}
