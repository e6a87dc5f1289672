// Stand-in for Glance (the widget renderer is a host that cannot be had here): the composables draw into a
// plain tree of nodes (Knoten) instead of RemoteViews.
package androidx.glance

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.glance.action.Action
import androidx.glance.unit.ColorProvider

interface GlanceId

/** The modifiers in order, each a name with its value. */
open class GlanceModifier internal constructor(val teile: List<Pair<String, Any?>>) {
    fun then(name: String, wert: Any? = null) = GlanceModifier(teile + (name to wert))
    companion object : GlanceModifier(emptyList())
}

fun GlanceModifier.background(color: ColorProvider) = then("background", color)

class ImageProvider private constructor(val resId: Int, val bitmap: Bitmap?) {
    constructor(resId: Int) : this(resId, null)
    constructor(bitmap: Bitmap) : this(0, bitmap)
}

/** The size that the widget is being drawn at. */
object LocalSize {
    /**
     * A single shared global here, so concurrent drawings share one size; in Glance, LocalSize is
     * a CompositionLocal scoped to each composition.
     */
    @Volatile var current = DpSize.Unspecified
}

/** One drawn element: its kind, text or image, content description, modifiers and children. */
class Knoten(val art: String, val modifier: GlanceModifier, val text: String? = null, val bild: ImageProvider? = null, val beschreibung: String? = null) {
    val kinder = mutableListOf<Knoten>()
    val action get() = modifier.teile.lastOrNull { it.first == "clickable" }?.second as Action?
    /** This node and all below it, in drawing order. */
    fun alle(): List<Knoten> = listOf(this) + kinder.flatMap { it.alle() }
}

/** The nodes being drawn: each new node becomes a child of the open one. */
object Zeichnung {
    private val offen = ArrayDeque<Knoten>()

    fun knoten(k: Knoten, inhalt: () -> Unit = {}) {
        offen.lastOrNull()?.kinder?.add(k)
        offen.addLast(k)
        try { inhalt() } finally { offen.removeLast() }
    }
}

@Composable
fun Image(provider: ImageProvider, contentDescription: String?, modifier: GlanceModifier = GlanceModifier) =
    Zeichnung.knoten(Knoten("Image", modifier, bild = provider, beschreibung = contentDescription))
