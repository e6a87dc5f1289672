/*
 * Connects the web layer to the native player and to download storage, as a Capacitor plugin.
 * Playback commands go through aufHaupt, which hands the work to Spieler.auf, resolves with the
 * returned JSONObject or with no data, and rejects with the message of any thrown exception.
 * Download, delete, list and storage queries run one after another on a single worker thread, off
 * the calling thread. load must run before any command: it initialises Spieler and routes its
 * melder events to JS listeners, and handleOnDestroy detaches that route and stops the worker.
 */
package de.calvatia.music

import android.content.Context
import android.os.StatFs
import androidx.media3.common.Player
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Brücke zwischen der WebView und dem nativen Spieler (Spieler-Singleton).
 */
@CapacitorPlugin(name = "Wiedergabe")
class WiedergabePlugin : Plugin() {

    /**
     * One thread, so download jobs queue in submission order. After shutdown in handleOnDestroy,
     * further execute calls are rejected by the executor.
     */
    private val arbeit = Executors.newSingleThreadExecutor()

    override fun load() {
        Spieler.init(context)
        // Each event name and its JSONObject data from Spieler reaches JS listeners under that
        // same name.
        Spieler.melder = { name, daten -> notifyListeners(name, JSObject.fromJSONObject(daten)) }
    }

    override fun handleOnDestroy() {
        // Den Melder trennen und den Arbeiter beenden.
        Spieler.melder = null
        arbeit.shutdown()
        super.handleOnDestroy()
    }

    /**
     * Only a JSONObject result is passed back as data. Any other value, including null, resolves
     * the call with no data.
     */
    private fun aufHaupt(call: PluginCall, f: () -> Any?) {
        Spieler.auf {
            try {
                val r = f()
                if (r is JSONObject) call.resolve(JSObject.fromJSONObject(r)) else call.resolve()
            } catch (e: Exception) {
                call.reject(e.message ?: "Fehler")
            }
        }
    }

    @PluginMethod
    fun info(call: PluginCall) {
        val j = JSObject()
        j.put("plattform", "android")
        j.put("fassung", Spieler.fassung)
        // Any failure to read the version code leaves build as an empty string instead of failing
        // the call.
        val build = try { context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toString() } catch (_: Exception) { "" }
        j.put("build", build)
        j.put("push", firebaseBereit())
        call.resolve(j)
    }

    /** Prüft per Reflexion, ob Firebase-Apps vorhanden sind; bei jedem Fehler „false". */
    private fun firebaseBereit(): Boolean = try {
        val c = Class.forName("com.google.firebase.FirebaseApp")
        // getApps is static, so it is invoked with a null receiver. A missing class or any other
        // Throwable ends in false.
        val apps = c.getMethod("getApps", Context::class.java).invoke(null, context) as List<*>
        apps.isNotEmpty()
    } catch (_: Throwable) { false }

    private fun eintraege(call: PluginCall): List<Spieler.Eintrag> {
        // A missing array is treated as empty, which schlange then rejects as "leer".
        val arr = call.getArray("eintraege") ?: JSArray()
        val liste = mutableListOf<Spieler.Eintrag>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val url = o.getString("url")
            // require throws IllegalArgumentException. A missing id, eid or url throws
            // JSONException. Both abort the whole list, and schlange rejects with that message.
            require(url.startsWith("https://")) { "nur https" }
            liste += Spieler.Eintrag(
                o.getString("id"),
                o.getString("eid"),
                url,
                o.optString("titel"),
                o.optString("kuenstler"),
                o.optString("album"),
                o.optString("cover"),
                o.optString("slug"),
                o.optDouble("gain", 1.0).toFloat(),
                o.optLong("dauer_ms", 0),
                o.optString("quelle", "app"),
                o.optBoolean("ki", true),
            )
        }
        return liste
    }

    @PluginMethod
    fun schlange(call: PluginCall) {
        // Input is parsed before aufHaupt, so bad entries reject without touching the player.
        val liste = try { eintraege(call) } catch (e: Exception) { call.reject(e.message ?: "eintraege"); return }
        if (liste.isEmpty()) { call.reject("leer"); return }
        aufHaupt(call) {
            Spieler.schlange(
                liste,
                call.getInt("index", 0) ?: 0,
                (call.getDouble("startMs") ?: 0.0).toLong(),
                call.getBoolean("abspielen", true) ?: true,
                call.getString("wiederholen", "aus") ?: "aus",
                call.getBoolean("behalten", false) ?: false,
            )
            // Returning the state lets aufHaupt resolve the call with it.
            Spieler.stand()
        }
    }

    @PluginMethod fun springeIndex(call: PluginCall) = aufHaupt(call) {
        Spieler.springeIndex(call.getInt("index", 0) ?: 0,
            (call.getDouble("startMs") ?: 0.0).toLong(), call.getBoolean("abspielen", true) ?: true)
        Spieler.stand()
    }

    @PluginMethod fun abspielen(call: PluginCall) = aufHaupt(call) {
        Spieler.player?.let {
            Spieler.dienstStarten()
            // An idle player has nothing prepared, so prepare is needed before play. If player is
            // null, nothing runs and the call still resolves.
            if (it.playbackState == Player.STATE_IDLE) it.prepare()
            it.play()
        }
        null
    }

    @PluginMethod fun pause(call: PluginCall) = aufHaupt(call) { Spieler.player?.pause(); null }

    @PluginMethod fun stopp(call: PluginCall) = aufHaupt(call) { Spieler.stopp(); null }

    @PluginMethod fun springe(call: PluginCall) = aufHaupt(call) {
        // The position is truncated to whole milliseconds, e.g. 1234.9 becomes 1234.
        Spieler.player?.seekTo((call.getDouble("ms") ?: 0.0).toLong())
        null
    }

    @PluginMethod fun weiter(call: PluginCall) = aufHaupt(call) {
        Spieler.player?.seekToNextMediaItem(); null
    }

    @PluginMethod fun zurueck(call: PluginCall) = aufHaupt(call) {
        Spieler.player?.seekToPrevious(); null
    }

    @PluginMethod fun wiederholen(call: PluginCall) = aufHaupt(call) {
        Spieler.wiederholenSetzen(call.getString("modus", "aus") ?: "aus"); null
    }

    @PluginMethod fun pegel(call: PluginCall) = aufHaupt(call) {
        Spieler.pegel((call.getDouble("faktor") ?: 1.0).toFloat()); null
    }

    @PluginMethod fun like(call: PluginCall) = aufHaupt(call) {
        Spieler.likeSetzen(call.getBoolean("an", false) ?: false); null
    }

    /**
     * The true argument is passed on to Spieler.stand, and the returned object is what the call
     * resolves with.
     */
    @PluginMethod fun stand(call: PluginCall) = aufHaupt(call) { Spieler.stand(true) }

    @PluginMethod
    fun schlaf(call: PluginCall) = aufHaupt(call) {
        // A missing bisMs is passed as null rather than 0.
        Spieler.schlaf(call.getDouble("bisMs")?.toLong(), call.getBoolean("titelEnde", false) ?: false)
        null
    }

    @PluginMethod
    fun herunterladen(call: PluginCall) {
        // The call data is copied into a plain JSONObject so that Ablage receives every option.
        val opts = JSONObject(call.getData().toString())
        val id = opts.optString("id")
        // The address is checked before queueing, so a refused URL never reaches the worker.
        if (!Ablage.erlaubt(opts.optString("url"))) { call.reject("Adresse nicht erlaubt"); return }
        arbeit.execute {
            try {
                // Progress is emitted as "download" events tagged with the id, so the web side can
                // tell parallel requests apart.
                val bytes = Ablage.herunterladen(context, opts) { anteil ->
                    notifyListeners("download", JSObject().put("id", id).put("anteil", anteil))
                }
                call.resolve(JSObject().put("bytes", bytes))
            } catch (e: Exception) {
                call.reject(e.message ?: "Download")
            }
        }
    }

    @PluginMethod
    fun downloadLoeschen(call: PluginCall) {
        // reject returns Unit, which makes this an early exit when id is missing.
        val id = call.getString("id") ?: return call.reject("id")
        arbeit.execute {
            Ablage.loeschen(context, id)
            call.resolve()
        }
    }

    @PluginMethod
    fun downloads(call: PluginCall) {
        arbeit.execute {
            val j = JSObject()
            val arr = Ablage.fuerWeb(context)
            // The JSONArray is turned into an array so that JSArray.from can build the reply.
            j.put("downloads", JSArray.from((0 until arr.length()).map { arr.get(it) }.toTypedArray()))
            call.resolve(j)
        }
    }

    @PluginMethod
    fun speicher(call: PluginCall) {
        arbeit.execute {
            val belegt = Ablage.belegt(context)
            val frei = try {
                // If StatFs fails, frei becomes -1, which is sent as JSON null. The used bytes are
                // reported under both "belegt" and "downloads".
                StatFs(context.filesDir.absolutePath).availableBytes
            } catch (_: Exception) { -1L }
            call.resolve(
                JSObject().put("belegt", belegt).put("downloads", belegt).put("frei", if (frei >= 0) frei else JSONObject.NULL)
            )
        }
    }
}
