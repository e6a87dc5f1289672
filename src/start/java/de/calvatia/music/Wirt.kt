// The host's part for the start and the tests: the web view (calls through the bridge, events) and the Android
// system (it creates the services that the app asks for, and ends those that stop themselves).
package de.calvatia.music

import android.app.Service
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.unit.DpSize
import androidx.glance.appwidget.Startbildschirm
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import de.calvatia.music.widget.MusikWidgetEmpfaenger
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf

/**
 * ausgabe gets every line the host reports: results, rejections, events, services started and
 * ended; by default these are dropped.
 */
class Wirt(private val ausgabe: (String) -> Unit = {}) {
    val app = RuntimeEnvironment.getApplication()
    // setup() takes the activity through create, start and resume, so the bridge and its plugin
    // exist before the first call.
    val aktivitaet: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    /** Each plugin event: its name and data. */
    val ereignisse = CopyOnWriteArrayList<Pair<String, JSObject>>()
    // Running services by class name, from the first start request until the service stops itself.
    private val dienste = mutableMapOf<String, ServiceController<out Service>>()

    init {
        // Listening begins as the host is built, so events fired during any later call are kept.
        aktivitaet.get().bridge.lauschen { _, name, daten ->
            ereignisse += name to daten
            ausgabe("ereignis $name $daten")
        }
    }

    /** Calls a method of the plugin and waits (about 30 s at most) until it resolves or rejects. */
    fun aufrufen(methode: String, daten: JSONObject = JSONObject()): PluginCall {
        // The callback is empty; the answer is polled from call.ergebnis and call.fehler instead.
        val call = aktivitaet.get().bridge.aufrufen("Wiedergabe", methode, daten) {}
        // 3000 rounds of about 10 ms each, so about 30 s before the call counts as unanswered.
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            // Services asked for during the call are created between rounds, not only after it
            // returns.
            systemTeil()
            if (call.ergebnis != null || call.fehler != null) {
                // A rejection is reported in place of a result when both are set.
                ausgabe(call.fehler?.let { "abgelehnt $methode $it" } ?: "ergebnis $methode ${call.ergebnis}")
                return call
            }
            Thread.sleep(10)
        }
        error("$methode: keine Antwort")
    }

    /** The app's clock, as the web view's Date.now() reads it. */
    fun jetzt() = System.currentTimeMillis()

    /** Lets the app's clock run [ms], a second at a time. */
    fun zeit(ms: Long) {
        var rest = ms
        while (rest > 0) {
            // Steps of at most 1 s let services start and stop between them: 2500 ms runs as 1000,
            // 1000 and 500.
            val schritt = minOf(rest, 1000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(schritt))
            systemTeil()
            rest -= schritt
        }
    }

    /** The launcher's part: AppWidgetManager gives the widget an id, and its receiver gets APPWIDGET_UPDATE. */
    fun widgetHinzufuegen(): Int {
        val empfaenger = ComponentName(app, MusikWidgetEmpfaenger::class.java)
        // A fresh id is allocated and bound to the app's receiver, as a launcher does once the
        // widget is placed.
        val id = AppWidgetHost(app, 1).allocateAppWidgetId()
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, empfaenger)
        // The broadcast names the receiver and carries only the new id.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(empfaenger)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        shadowOf(Looper.getMainLooper()).idle()
        return id
    }

    /** The launcher's part: taps the first node with an action that shows [wort] (a text or an image's description). */
    fun widgetTippen(id: Int, wort: String, groesse: DpSize? = null) {
        // With groesse null every stored size is searched; !! fails if the widget was never drawn,
        // first() if no node with an action shows the word.
        val knoten = Startbildschirm.baeume[id]!!.filterKeys { groesse == null || it == groesse }.values.flatMap { it.alle() }
            .first { k -> k.action != null && k.alle().any { it.text == wort || it.beschreibung == wort } }
        Startbildschirm.tippen(app, id, knoten)
        systemTeil()
    }

    /** The running service of class [T], if the app asked for it. */
    inline fun <reified T : Service> dienst(): T? = dienst(T::class.java.name) as T?
    fun dienst(klasse: String) = dienste[klasse]?.get()

    /** The system's part: creates the services asked for, and ends those that stopped themselves. */
    fun systemTeil() {
        while (true) {
            // Drains all pending start requests, including any that a start itself adds.
            val absicht = shadowOf(app).nextStartedService ?: break
            val klasse = absicht.component!!.className
            // A class already running keeps its controller, so a repeated start only delivers
            // onStartCommand to the same instance.
            val d = dienste.getOrPut(klasse) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(klasse) as Class<Service>, absicht).create()
                    .also { ausgabe("dienst ${it.get().javaClass.simpleName} gestartet") }
            }
            d.get().onStartCommand(absicht, 0, 1)
        }
        // Services that stopped themselves are destroyed and dropped, so dienst() gives null for
        // them from then on.
        dienste.entries.removeIf { (_, d) ->
            shadowOf(d.get()).isStoppedBySelf.also { if (it) { d.destroy(); ausgabe("dienst ${d.get().javaClass.simpleName} beendet") } }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
