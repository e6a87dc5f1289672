// The start: runs the app in its host, Robolectric (mvn -B -q test -Dtest=Start -Daufrufe=FILE [-Dordner=DIR]).
// Android creates MusikApp, then MainActivity is launched and set up. The web view's part is read from FILE, one
// JSON object a line: {"methode": "...", "daten": {...}} calls the plugin, {"warten": ms} lets the app's clock
// run; a string "jetzt+N" in the data is the app's clock plus N ms. Each result and each event is printed. The
// servers' stand-in serves DIR (by default stubs/server/dateien) and prints each report it gets.
package de.calvatia.music

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.Server

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val server = Server(File(System.getProperty("ordner", "stubs/server/dateien")))
        try {
            val wirt = Wirt { println(it) }
            File(System.getProperty("aufrufe")).forEachLine { zeile ->
                if (zeile.isBlank()) return@forEachLine
                val z = JSONObject(zeile.replace(Regex("\"jetzt\\+(\\d+)\"")) { "${wirt.jetzt() + it.groupValues[1].toLong()}" })
                if (z.has("warten")) wirt.zeit(z.getLong("warten"))
                else wirt.aufrufen(z.getString("methode"), z.optJSONObject("daten") ?: JSONObject())
            }
        } finally {
            Thread.sleep(2000)   // reports still on their way reach the server
            server.stop()
        }
    }
}
