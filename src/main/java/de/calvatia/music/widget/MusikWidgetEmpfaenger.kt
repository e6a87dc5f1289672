package de.calvatia.music.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Manifest-Eintrag, den Android anspricht — gibt nur wieder, was das Widget-Modul zeichnet. */
class MusikWidgetEmpfaenger : GlanceAppWidgetReceiver() {
    /**
     * Holds one MusikWidget for this receiver; the receiver only hands rendering over to it.
     */
    override val glanceAppWidget: GlanceAppWidget = MusikWidget()
}
