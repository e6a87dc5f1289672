// Stand-in for Glance's layouts and their modifiers (the widget renderer is a host that cannot be had here).
package androidx.glance.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceModifier
import androidx.glance.Knoten
import androidx.glance.Zeichnung

/**
 * Only three named alignments here, all of one type. Glance splits them into Alignment,
 * Alignment.Vertical and Alignment.Horizontal.
 */
class Alignment private constructor(val name: String) {
    companion object {
        val Center = Alignment("Center")
        val CenterStart = Alignment("CenterStart")
        val CenterVertically = Alignment("CenterVertically")
    }
}

@Composable
fun Box(modifier: GlanceModifier, contentAlignment: Alignment, content: @Composable () -> Unit) =
    Zeichnung.knoten(Knoten("Box", modifier.then("ausrichtung", contentAlignment)), content)

@Composable
fun Row(modifier: GlanceModifier, verticalAlignment: Alignment, content: @Composable () -> Unit) =
    Zeichnung.knoten(Knoten("Row", modifier.then("ausrichtung", verticalAlignment)), content)

@Composable
fun Column(modifier: GlanceModifier, verticalAlignment: Alignment? = null, content: @Composable () -> Unit) =
    Zeichnung.knoten(Knoten("Column", modifier.then("ausrichtung", verticalAlignment)), content)

@Composable
fun Spacer(modifier: GlanceModifier) = Zeichnung.knoten(Knoten("Spacer", modifier))

fun GlanceModifier.fillMaxSize() = then("fillMaxSize")
fun GlanceModifier.padding(all: Dp) = then("padding", all)
fun GlanceModifier.size(size: Dp) = then("size", size)
fun GlanceModifier.width(width: Dp) = then("width", width)
fun GlanceModifier.defaultWeight() = then("defaultWeight")
