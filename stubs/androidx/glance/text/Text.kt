// Stand-in for Glance's text (the widget renderer is a host that cannot be had here).
package androidx.glance.text

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.TextUnit
import androidx.glance.GlanceModifier
import androidx.glance.Knoten
import androidx.glance.Zeichnung
import androidx.glance.unit.ColorProvider

class FontWeight private constructor(val value: Int) {
    companion object { val Bold = FontWeight(700) }
}

/**
 * fontSize is required here, while every field of Glance's TextStyle has a default.
 */
class TextStyle(val color: ColorProvider, val fontSize: TextUnit, val fontWeight: FontWeight? = null)

@Composable
fun Text(text: String, modifier: GlanceModifier = GlanceModifier, style: TextStyle? = null, maxLines: Int = Int.MAX_VALUE) =
    Zeichnung.knoten(Knoten("Text", modifier.then("style", style).then("maxLines", maxLines), text = text))
