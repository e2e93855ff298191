/*
 * Exercises BoardStore without UI, against the startServer server or the store's demo data.
 * Suspending calls go through onMain, which runs them on the main dispatcher and pumps the
 * Robolectric main looper until they finish. openShift pairs, logs in as s-anna and loads the
 * board, and the frame and offline tests need it first.
 */
package ru.obvolix.board

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** BoardStore's rules: live frames, the inbox's seen and closed sets, and when changes are refused. */
@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val server = startServer()
    private val credentials = BoardCredentials(ApplicationProvider.getApplicationContext())
    private val store = BoardStore(BoardApi(credentials), credentials)

    @After
    fun stop() = server.stop()

    // The store runs on the main thread, as on the board: the main looper turns until the block ends.
    private fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
        val run = CoroutineScope(Dispatchers.Main.immediate).async(block = block)
        // idleFor advances the main looper's clock 10 ms per turn and runs what is due. Without it
        // the coroutine would never resume.
        while (!run.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // The job has already completed, so runBlocking only returns its result or rethrows its
        // failure.
        return runBlocking { run.await() }
    }

    private suspend fun openShift() {
        store.pair(server.pairingCode)
        // store.context must be present after pair; the !! fails the test otherwise.
        store.login(store.context!!.staff.first { it.staffId == "s-anna" }, "1111")
        store.refresh()
    }

    private fun status(id: String) = store.snapshot.reservations.first { it.id == id }.status

    @Test
    fun framesReloadOnChangeOrGapAndTakeCalls() = onMain {
        openShift()
        val frames = FrameCollector(store)
        frames.emit(BoardFrame("board.changed", "{}", 5))
        assertEquals(5, store.lastSeq)
        // Another client seats r2: pings in sequence don't reload, a gap does.
        store.api.transition(store.shift!!.venueId, store.snapshot.reservations.first { it.id == "r2" }, "seated", null)
        frames.emit(BoardFrame("ping", "{}", 6))
        // 6 follows 5, so there is no reload and r2 still reads confirmed.
        assertEquals("confirmed", status("r2"))
        frames.emit(BoardFrame("ping", "{}", 9))
        // 9 skips 7 and 8, and that gap reloads the board.
        assertEquals("seated", status("r2"))
        frames.emit(BoardFrame("resync", "{}", 3))
        // resync resets lastSeq to 0 whatever seq it carries.
        assertEquals(0, store.lastSeq)
        frames.emit(BoardFrame("call.incoming", """{"payload":{"callerPhone":"+79990001122"}}""", null))
        assertEquals("+79990001122", store.call?.callerPhone)
        // The shift's clock dismisses the call once it expires.
        store.callExpiresAt = Instant.now()
        // withTimeoutOrNull bounds the clock to 1.5 s and returns null instead of throwing.
        withTimeoutOrNull(1500) { runShiftClock(store) }
        assertNull(store.call)
    }

    @Test
    fun inboxSeenAndClosed() {
        store.enterDemo()
        val online = store.snapshot.inbox.single()
        assertEquals(1, store.unreadBookings)
        assertEquals(listOf(online), store.bookingPopups)
        // Closing the popup also marks the booking seen.
        store.closeBookingPopup(online.id)
        assertTrue(store.bookingPopups.isEmpty())
        assertEquals(0, store.unreadBookings)
        // At most 400 seen ids: those still in the inbox always, then the newest of the rest.
        val old = (0 until 450).map { online.copy(id = "old$it") }
        store.snapshot = store.snapshot.copy(inbox = old)
        store.markInboxSeen()
        store.snapshot = store.snapshot.copy(inbox = (0 until 10).map { online.copy(id = "new$it") })
        store.markInboxSeen()
        store.snapshot = store.snapshot.copy(inbox = old)
        // The 10 new ids stay because they are in the inbox, which leaves 390 places for the 450
        // old ones. Back on the old inbox, 450 − 390 = 60 count as unread.
        assertEquals(60, store.unreadBookings)
    }

    @Test
    fun changesRefusedOnArchivedDayAndOffline() = onMain {
        store.enterDemo()
        val booking = store.snapshot.reservations.first { it.status == "confirmed" }
        store.goTo(store.day.minusDays(1))
        // On a past day transition returns false and sets error.
        assertFalse(store.transition(booking, "seated"))
        assertEquals("Прошедшая смена — только просмотр", store.error)
        store.exit()
        openShift()
        server.stop()
        // With the server down, refresh marks the store offline rather than throwing.
        store.refresh()
        assertTrue(store.offline)
        assertFalse(store.transition(store.snapshot.reservations.first { it.id == "r2" }, "seated"))
        assertEquals("Нет связи — только просмотр", store.error)
    }
}
