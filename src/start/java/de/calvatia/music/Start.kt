// The start: runs the app in its host, Robolectric (mvn -B -q test -Dtest=Start -Daufrufe=FILE [-Dordner=DIR]).
// Android creates MusikApp, then MainActivity is launched and set up. The web view's part is read from FILE, one
// JSON object a line: {"methode": "...", "daten": {...}} calls the plugin, {"warten": ms} lets the app's clock
// run; a string "jetzt+N" in the data is the app's clock plus N ms. The system's part: {"controller": "like"} sends
// a custom command to the media session; {"widget": "hinzufuegen" | "zeigen" | "tippen", "knoten": "Pause"} adds,
// shows or taps the home-screen widget. Each result and each event is printed. The servers' stand-in serves DIR
// (by default stubs/server/dateien) and prints each report it gets.
package de.calvatia.music

import android.app.Notification
import android.os.Bundle
import androidx.glance.appwidget.Startbildschirm
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.Server

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // The server is stopped in finally, so it ends even when a line fails to parse or a call
        // gets no answer.
        val server = Server(File(System.getProperty("ordner", "stubs/server/dateien")))
        try {
            // One Wirt, and so one activity, serves every line in order; its results and events go
            // to standard output.
            val wirt = Wirt { println(it) }
            File(System.getProperty("aufrufe")).forEachLine { zeile ->
                if (zeile.isBlank()) return@forEachLine
                // Each quoted "jetzt+N" becomes a bare number before parsing: with the clock at
                // 1000, {"bisMs": "jetzt+5000"} reads as {"bisMs": 6000}.
                val z = JSONObject(zeile.replace(Regex("\"jetzt\\+(\\d+)\"")) { "${wirt.jetzt() + it.groupValues[1].toLong()}" })
                // Keys are tried in this order, so a line with both warten and methode only waits;
                // a line with none of the first three needs methode, or getString throws.
                when {
                    z.has("warten") -> wirt.zeit(z.getLong("warten"))
                    z.has("controller") -> controller(wirt, z.getString("controller"))
                    // knoten is "" when absent, and only tippen reads it.
                    z.has("widget") -> widget(wirt, z.getString("widget"), z.optString("knoten"))
                    else -> wirt.aufrufen(z.getString("methode"), z.optJSONObject("daten") ?: JSONObject())
                }
            }
        } finally {
            Thread.sleep(2000)   // reports still on their way reach the server
            server.stop()
        }
    }

    /** The system's media controls: a controller connects to the running session and sends a custom command. */
    private fun controller(wirt: Wirt, befehl: String) {
        val system = MediaSession.ControllerInfo("com.android.systemui")
        // Without a running service, as before any queue was played, the line reports that and
        // sends nothing.
        val dienst = wirt.dienst<WiedergabeDienst>() ?: return println("controller: kein Dienst")
        val sitzung = dienst.onGetSession(system)!!
        // The controller connects before it sends; get() blocks until the session returns a result
        // code.
        sitzung.verbinden(system)
        val ergebnis = sitzung.befehlSenden(system, SessionCommand(befehl, Bundle.EMPTY)).get().resultCode
        // Read after the command, so the notification shows what the command changed.
        val meldung = shadowOf(dienst).lastForegroundNotification?.extras
        println("controller $befehl $ergebnis; Knopf " + sitzung.mediaButtonPreferences.joinToString { "${it.displayName} (${it.icon})" } +
            "; Meldung ${meldung?.getCharSequence(Notification.EXTRA_TITLE)} / ${meldung?.getCharSequence(Notification.EXTRA_TEXT)}")
    }

    /** The launcher: "hinzufuegen" adds the widget, "tippen" taps the node that shows [knoten], "zeigen" prints it. */
    private fun widget(wirt: Wirt, was: String, knoten: String) {
        Thread.sleep(1000)   // the widget's state and cover are stored in the background, one job after another
        when (was) {
            "hinzufuegen" -> widgetId = wirt.widgetHinzufuegen()
            "tippen" -> wirt.widgetTippen(widgetId, knoten).also { shadowOf(wirt.app).nextStartedActivity?.let { println("geoeffnet $it") } }
        }
        Thread.sleep(1000)   // the widget's state and cover are stored in the background
        // Every stored size of this widget prints its nodes in tree order: a text as it is, a
        // bitmap as its size, a resource image by its entry name.
        Startbildschirm.baeume[widgetId]?.forEach { (groesse, baum) ->
            println("widget $groesse: " + baum.alle().mapNotNull { k ->
                k.text ?: k.bild?.let { b -> b.bitmap?.let { "Cover ${it.width}x${it.height}" } ?: wirt.app.resources.getResourceEntryName(b.resId) }
            })
        }
    }

    /**
     * Kept from hinzufuegen so later tippen and zeigen lines act on that widget; 0 until one is
     * added.
     */
    private var widgetId = 0
}
