/*
 * Checks app start: the new-songs notification channel with its localized name and text, a plugin
 * that answers, Spieler.melder set while the activity lives and cleared when it is destroyed, and
 * info's platform, version name and code, and push off.
 */
package de.calvatia.music

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartLegtKanalAnUndVerbindetPlugin() {
        val wirt = Wirt()
        val kanal = wirt.app.getSystemService(NotificationManager::class.java).getNotificationChannel("neue_songs")
        assertEquals(wirt.app.getString(R.string.kanal_neue_songs), kanal.name)
        assertEquals(wirt.app.getString(R.string.kanal_neue_songs_text), kanal.description)
        // Index -1: no title is loaded, since nothing has been queued.
        assertEquals(-1, wirt.aufrufen("stand").ergebnis!!.getInt("index"))
        assertNotNull(Spieler.melder)
        wirt.aktivitaet.destroy()
        assertNull(Spieler.melder)
    }

    @Test
    fun infoNenntFassungAusDemManifest() {
        val info = Wirt().aufrufen("info").ergebnis!!
        assertEquals("android", info.getString("plattform"))
        assertEquals("1.0", info.getString("fassung"))
        assertEquals("1", info.getString("build"))
        assertEquals(false, info.getBoolean("push"))
    }
}
