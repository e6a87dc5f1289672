/*
 * Shared test helpers: builders and shorthands for plugin calls on a Wirt, polling for background
 * work, the system UI's controller identity, readers for a drawn widget's texts and images, and a
 * base class that runs a local Server beside a fresh Wirt in each test.
 */
package de.calvatia.music

import androidx.compose.ui.unit.DpSize
import androidx.glance.appwidget.Startbildschirm
import androidx.media3.session.MediaSession
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.Server

/** A web entry for schlange: title n, https URL on music.example. */
fun eintrag(n: Int, dauerMs: Long = 20_000, gain: Double = 1.0): JSONObject = JSONObject().put("id", "s$n").put("eid", "e$n")
    .put("url", "https://music.example/s$n.m4a").put("titel", "Titel $n").put("kuenstler", "K$n")
    .put("slug", "titel-$n").put("dauer_ms", dauerMs).put("gain", gain)

/**
 * Entries are put into mehr, so an object passed there is changed; it carries options such as
 * index or behalten.
 */
fun Wirt.schlange(vararg eintraege: JSONObject, mehr: JSONObject = JSONObject()) =
    aufrufen("schlange", mehr.put("eintraege", JSONArray(eintraege.toList())))

fun Wirt.stand(): JSONObject = aufrufen("stand").ergebnis!!

/** The ids of the queue in a stand. */
fun ids(stand: JSONObject) = stand.getJSONArray("eintraege").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }

/** The data of the events called [name], in order. */
fun Wirt.ereignisse(name: String) = ereignisse.filter { it.first == name }.map { it.second }

/** Waits (10 s at most) for work on the app's background threads. */
fun warteAuf(bedingung: () -> Boolean) {
    // 1000 checks 10 ms apart, about 10 s; a condition already true returns before any sleep.
    repeat(1000) { if (bedingung()) return; Thread.sleep(10) }
    error("nicht eingetreten")
}

/** The media session service, started by playing a queue (Spieler and the service live on between tests of one JVM, so each such test has a class of its own). */
fun Wirt.dienstMitTitel(): WiedergabeDienst {
    // !! fails if queuing did not lead systemTeil to create the service.
    schlange(eintrag(1))
    return dienst<WiedergabeDienst>()!!
}

val system = MediaSession.ControllerInfo("com.android.systemui")

/**
 * single() fails unless the session shows exactly one button.
 */
fun likeKnopf(sitzung: MediaSession) = sitzung.mediaButtonPreferences.single().let { it.icon to it.displayName }

/**
 * !! fails if the widget was never drawn at that size.
 */
fun texte(id: Int, groesse: DpSize) = Startbildschirm.baum(id, groesse)!!.alle().mapNotNull { it.text }

/** The images of a drawn widget: resource ids, and 1 for a bitmap. */
fun bilder(id: Int, groesse: DpSize) = Startbildschirm.baum(id, groesse)!!.alle().mapNotNull { it.bild }.map { if (it.bitmap != null) 1 else it.resId }

/** A test with the servers' stand-in serving [ordner], by default the sample files. */
@RunWith(RobolectricTestRunner::class)
abstract class MitServer(val ordner: File = File("stubs/server/dateien")) {
    /**
     * Both are made for each test instance, the server before the app, and the server stops after
     * each test.
     */
    val server = Server(ordner)
    val wirt = Wirt()

    @After
    fun serverStoppen() = server.stop()
}
