/*
 * Removing the app's task while a title plays leaves the service running; after a pause the same
 * removal makes it stop itself, systemTeil ends it, and Spieler no longer counts it as running.
 */
package de.calvatia.music

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DienstWegwischenTest {
    private val wirt = Wirt()

    @Test
    fun weggewischtEndetNurOhneWiedergabe() {
        val d = wirt.dienstMitTitel()
        d.onTaskRemoved(null)
        wirt.systemTeil()
        assertSame(d, wirt.dienst<WiedergabeDienst>())
        wirt.aufrufen("pause")
        d.onTaskRemoved(null)
        wirt.systemTeil()
        assertNull(wirt.dienst<WiedergabeDienst>())
        assertFalse(Spieler.dienstLaeuft)
    }
}
