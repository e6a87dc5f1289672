// Stand-in for Glance's actions (the widget renderer is a host that cannot be had here).
package androidx.glance.action

import androidx.glance.GlanceModifier

/** What a tap on a node does; the launcher carries it out. */
interface Action

class ActionParameters

/**
 * Always empty here, while Glance's actionParametersOf takes key-value pairs.
 */
fun actionParametersOf() = ActionParameters()

fun GlanceModifier.clickable(onClick: Action) = then("clickable", onClick)
