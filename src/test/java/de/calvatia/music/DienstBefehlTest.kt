/*
 * Sends custom session commands as the system UI: like is offered on connect, toggles Spieler.like
 * and raises one befehl event; an unknown command also succeeds, yet changes nothing and raises no
 * event.
 */
package de.calvatia.music

import android.os.Bundle
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DienstBefehlTest {
    private val wirt = Wirt()

    @Test
    fun eigenerBefehlLikeSchaltetUm() {
        // Queuing a title first makes the service and its session exist.
        val sitzung = wirt.dienstMitTitel().onGetSession(system)!!
        val like = SessionCommand("like", Bundle.EMPTY)
        assertTrue(sitzung.verbinden(system).availableSessionCommands.contains(like))
        val an = Spieler.like
        assertEquals(SessionResult.RESULT_SUCCESS, sitzung.befehlSenden(system, like).get().resultCode)
        assertEquals(!an, Spieler.like)
        assertEquals("like", wirt.ereignisse("befehl").single().getString("befehl"))
        // A result code of success alone does not show that a command was handled.
        assertEquals(SessionResult.RESULT_SUCCESS, sitzung.befehlSenden(system, SessionCommand("x", Bundle.EMPTY)).get().resultCode)
        assertEquals(!an, Spieler.like)
        assertEquals(1, wirt.ereignisse("befehl").size)
    }
}
