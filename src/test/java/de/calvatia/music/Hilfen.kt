package de.calvatia.music

import org.json.JSONArray
import org.json.JSONObject

/** A web entry for schlange: title n, https URL on music.example. */
fun eintrag(n: Int, dauerMs: Long = 20_000, gain: Double = 1.0): JSONObject = JSONObject().put("id", "s$n").put("eid", "e$n")
    .put("url", "https://music.example/s$n.m4a").put("titel", "Titel $n").put("kuenstler", "K$n")
    .put("slug", "titel-$n").put("dauer_ms", dauerMs).put("gain", gain)

fun Wirt.schlange(vararg eintraege: JSONObject, mehr: JSONObject = JSONObject()) =
    aufrufen("schlange", mehr.put("eintraege", JSONArray(eintraege.toList())))

fun Wirt.stand(): JSONObject = aufrufen("stand").ergebnis!!

/** The ids of the queue in a stand. */
fun ids(stand: JSONObject) = stand.getJSONArray("eintraege").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }

/** The data of the events called [name], in order. */
fun Wirt.ereignisse(name: String) = ereignisse.filter { it.first == name }.map { it.second }

/** Waits (3 s at most) for work on the app's background threads. */
fun warteAuf(bedingung: () -> Boolean) {
    repeat(300) { if (bedingung()) return; Thread.sleep(10) }
    error("nicht eingetreten")
}
