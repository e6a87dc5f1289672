// Stand-in for Glance's app widgets (the widget renderer and the launcher are hosts that cannot be had here):
// a widget is drawn into trees of nodes, one for each size, kept per widget id; Startbildschirm is the
// launcher's part, which shows those trees and taps their nodes.
package androidx.glance.appwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Knoten
import androidx.glance.LocalSize
import androidx.glance.Zeichnung
import androidx.glance.appwidget.action.RunCallbackAction
import androidx.glance.appwidget.action.StartActivityAction
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

sealed interface SizeMode {
    object Single : SizeMode
    class Responsive(val sizes: Set<DpSize>) : SizeMode
}

class AppWidgetId(val appWidgetId: Int) : GlanceId

abstract class GlanceAppWidget {
    open val sizeMode: SizeMode get() = SizeMode.Single
    internal var zeichnetFuer = 0

    abstract suspend fun provideGlance(context: Context, id: GlanceId)

    /** Draws the widget for one id; one drawing at a time. */
    internal suspend fun zeichnen(context: Context, appWidgetId: Int) = sperre.withLock {
        zeichnetFuer = appWidgetId
        provideGlance(context, AppWidgetId(appWidgetId))
    }

    private companion object { val sperre = Mutex() }
}

/** Draws [content] once for each size of the sizeMode, with LocalSize set to it. */
fun GlanceAppWidget.provideContent(content: @Composable () -> Unit) {
    // Draws once for every listed size and returns. Glance's provideContent suspends for good and
    // recomposes when state changes.
    val groessen = (sizeMode as? SizeMode.Responsive)?.sizes ?: setOf(DpSize.Unspecified)
    Startbildschirm.baeume[zeichnetFuer] = groessen.associateWith { groesse ->
        LocalSize.current = groesse
        Knoten("Widget", GlanceModifier).also { Zeichnung.knoten(it, content) }
    }
}

/** Draws the widget again for every id of the receivers that show it. */
suspend fun GlanceAppWidget.updateAll(context: Context) {
    val manager = AppWidgetManager.getInstance(context)
    val anfrage = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName)
    for (r in context.packageManager.queryBroadcastReceivers(anfrage, 0)) {
        val empfaenger = Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()
        if ((empfaenger as? GlanceAppWidgetReceiver)?.glanceAppWidget?.javaClass != javaClass) continue
        manager.getAppWidgetIds(ComponentName(context, r.activityInfo.name)).forEach { zeichnen(context, it) }
    }
}

fun GlanceModifier.cornerRadius(radius: Dp) = then("cornerRadius", radius)

abstract class GlanceAppWidgetReceiver : AppWidgetProvider() {
    abstract val glanceAppWidget: GlanceAppWidget

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // runBlocking holds the broadcast thread until every id is drawn, where Glance's receiver
        // hands the work to a coroutine through goAsync.
        runBlocking { appWidgetIds.forEach { glanceAppWidget.zeichnen(context, it) } }
    }
}

/** The launcher's part: what it shows of a widget id at a size, and a tap on one of its nodes. */
object Startbildschirm {
    val baeume = ConcurrentHashMap<Int, Map<DpSize, Knoten>>()

    fun baum(appWidgetId: Int, groesse: DpSize) = baeume[appWidgetId]?.get(groesse)

    fun tippen(context: Context, appWidgetId: Int, knoten: Knoten) {
        when (val a = knoten.action) {
            is StartActivityAction -> context.startActivity(Intent(a.intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            is RunCallbackAction -> runBlocking {
                a.callbackClass.getDeclaredConstructor().newInstance().onAction(context, AppWidgetId(appWidgetId), a.parameters)
            }
        }
    }
}
