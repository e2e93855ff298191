/*
 * Walks the opening path once and screenshots each stop: the pairing screen, the demo board opened
 * without any device, and, after leaving the demo, pairing and login against the BoardServer that
 * startServer() runs, whose seed bookings then show.
 */
package ru.obvolix.board

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: the pairing screen, the demo board, then pairing, login and the board against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class BoardStartTest {
    private val server = startServer()

    @get:Rule
    val rule = createAndroidComposeRule<BoardActivity>()

    @After
    fun stop() = server.stop()

    @Test
    fun start() {
        rule.waitForText("Привязать кабинет")
        // screenshot() copies the window with PixelCopy, which relies on the NATIVE graphics mode
        // set on this class to draw real pixels.
        rule.screenshot("1-pairing.png")
        rule.click("Демо")
        rule.waitForText("Соколова · 2")
        rule.screenshot("2-demo-board.png")
        // Leaving the demo brings back the pairing screen, where pairAndLogin expects the code
        // field.
        rule.click("🔒 Уйти")
        rule.pairAndLogin(server)
        rule.waitForText("Смирнова", substring = true)
        rule.screenshot("3-board.png")
    }
}
