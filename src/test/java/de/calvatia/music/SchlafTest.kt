/*
 * Sleep timer: with a deadline 5 s ahead the volume fades and playback pauses at the deadline,
 * back at full volume; with titelEnde the player pauses at the current title's end even after a
 * pause of the user's own, and only for that title.
 */
package de.calvatia.music

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SchlafTest {
    private val wirt = Wirt()

    @Test
    fun schlafBlendetAusUndPausiert() {
        wirt.schlange(eintrag(1, 60_000), eintrag(2))
        wirt.aufrufen("schlaf", JSONObject().put("bisMs", wirt.jetzt() + 5000))
        val player = Spieler.player!!
        // 5 s left gives about 0.5 and 2 s left about 0.2, which fits time left over 10 s.
        assertEquals(0.5f, player.volume, 0.01f)
        wirt.zeit(3000)
        assertEquals(0.2f, player.volume, 0.01f)
        assertTrue(wirt.stand().getBoolean("spielt"))
        wirt.zeit(3000)
        assertFalse(wirt.stand().getBoolean("spielt"))
        assertEquals(1f, player.volume, 0.01f)

        wirt.aufrufen("abspielen")
        wirt.aufrufen("schlaf", JSONObject().put("titelEnde", true))
        // A pause of the user's own leaves the pause at the title's end armed.
        wirt.aufrufen("pause"); wirt.aufrufen("abspielen")
        wirt.zeit(60_000)
        val s = wirt.stand()
        assertFalse(s.getBoolean("spielt"))
        assertEquals(0, s.getInt("index"))
        // Paused at exactly the first title's 60 s length, still on index 0.
        assertEquals(60_000, s.getLong("position_ms"))
        // Playing on goes to the next title, and its end no longer pauses.
        wirt.aufrufen("abspielen")
        wirt.zeit(1000)
        assertEquals(1, wirt.stand().getInt("index"))
        assertTrue(wirt.stand().getBoolean("spielt"))
    }
}
