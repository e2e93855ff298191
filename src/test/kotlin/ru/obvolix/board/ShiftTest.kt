/*
 * Drives BoardActivity under Robolectric on a 1280×800 landscape screen against the local server
 * from startServer, typing and tapping through compose semantics. Each test begins on the pairing
 * screen. login and restart are shared steps. The tests check what a host sees at pairing, at PIN
 * entry, on the loaded board, after the activity is recreated, without a connection, after the
 * session ends and after leaving.
 */
package ru.obvolix.board

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A host's shift against the stand-in server: pairing, PIN, the loaded board, restarts, offline, dead session, leaving. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class ShiftTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, which stop
     * shuts down afterwards.
     */
    private val server = startServer()

    @get:Rule
    val rule = createAndroidComposeRule<BoardActivity>()

    @After
    fun stop() = server.stop()

    private fun login() {
        rule.waitForText("Код привязки")
        rule.pairAndLogin(server)
        rule.waitForBoard()
    }

    /**
     * recreate tears the activity down and builds it again, so whatever the board shows afterwards
     * comes from state kept outside the activity.
     */
    private fun restart() {
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
    }

    @Test
    fun pairingRefusesAWrongCodeAndListsTheStaff() {
        rule.waitForText("Код привязки")
        // A wrong code shows the error and no staff names.
        rule.onNodeWithText("Код привязки").performTextInput("000000")
        rule.click("Привязать кабинет")
        rule.waitForText("Неверный код привязки")
        assertFalse(rule.shows("Анна Хостес"))

        rule.onNodeWithText("Код привязки").performTextClearance()
        rule.onNodeWithText("Код привязки").performTextInput(server.pairingCode)
        rule.click("Привязать кабинет")
        rule.waitForText("Кто выходит на смену?")
        // The right code clears the error and lists each staff member as clickable.
        for (name in listOf("Анна Хостес", "Иван Петров", "Мария Ким")) rule.onNodeWithText(name).assert(hasClickAction())
        assertFalse(rule.shows("Неверный код привязки"))
    }

    @Test
    fun pinOpensTheShiftAndLoadsTheBoard() {
        rule.waitForText("Код привязки")
        rule.onNodeWithText("Код привязки").performTextInput(server.pairingCode)
        rule.click("Привязать кабинет")
        rule.click("Анна Хостес")
        rule.onNodeWithText("PIN").performTextInput("0000")
        rule.click("Открыть смену")
        rule.waitForText("Неверный PIN")
        // After a wrong PIN the button stays clickable for another try.
        rule.onNodeWithText("Открыть смену").assert(hasClickAction())

        rule.onNodeWithText("PIN").performTextClearance()
        rule.onNodeWithText("PIN").performTextInput("1111")
        rule.click("Открыть смену")
        rule.waitForBoard() // plan tiles and the day's bookings (r1 Смирнова seated at table 3)
        rule.waitForText("Колокольчик · 1") // inbox: r4 from the app, created 4 minutes ago
        rule.waitForText("Вызовы")
        rule.waitForText("Позвать официанта", substring = true)
        assertFalse(rule.shows("Неверный PIN"))
    }

    @Test
    fun restartResumesTheShift() {
        login()
        restart()
        rule.waitForBoard()
        assertFalse(rule.shows(" · Нет связи")) // resumed online, not the cached fallback
    }

    @Test
    fun withoutServerRestartShowsTheCachedBoardReadOnly() {
        login()
        // The server is stopped before the restart, so the reload fails and the board falls back
        // to its cached copy, marked offline, with new bookings disabled.
        server.stop()
        restart()
        rule.waitForText(" · Нет связи")
        rule.waitForBoard()
        rule.onNodeWithText("＋ Бронь").assertIsNotEnabled()
    }

    @Test
    fun deadSessionEndsTheShift() {
        login()
        // Only the server's sessions go, and the board notices on its next request.
        server.endSessions()
        rule.click("Сегодня") // reloads the board
        rule.waitForText("Смена закончилась — войдите по PIN")
        // The ended shift returns to the staff picker, not to pairing.
        rule.waitForText("Кто выходит на смену?")
        rule.onNodeWithText("Анна Хостес").assert(hasClickAction())
    }

    @Test
    fun leavingLogsOutOnTheServer() {
        login()
        // checkNotNull fails the test if no access token was stored by login.
        val access = checkNotNull(BoardCredentials(rule.activity).access)
        assertEquals(200, sessionStatus(server, access))
        rule.click("🔒 Уйти")
        rule.waitForText("Кто выходит на смену?")
        // The picker shows at once; its buttons are enabled again once the logout call has finished.
        rule.waitUntil(10_000) { rule.has(hasText("Анна Хостес") and isEnabled()) }
        assertFalse(rule.shows("Код привязки"))
        // The same token now gets a 401, so the logout reached the server.
        assertEquals(401, sessionStatus(server, access))
    }
}
