// Stand-in for Glance's ColorProvider (the widget renderer is a host that cannot be had here).
package androidx.glance.unit

import androidx.compose.ui.graphics.Color

class ColorProvider(val color: Color)
