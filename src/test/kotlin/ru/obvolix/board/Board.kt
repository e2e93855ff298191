package ru.obvolix.board

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.time.Instant
import java.time.ZoneOffset

/** Test helpers: a stand-in server whose business day is centred on now, and the steps a host takes. */
fun startServer(): BoardServer {
    // The day start is set 12 hours from the current UTC hour, so now sits mid business day: at 09
    // UTC the day starts at 21.
    val hour = (Instant.now().atZone(ZoneOffset.UTC).hour + 12) % 24
    // The property is JVM-wide, so the server started last decides its value.
    return BoardServer(pingMillis = 500, venueTime = VenueTime("UTC", hour)).also { System.setProperty("board.server", it.url) }
}

typealias BoardRule = AndroidComposeTestRule<*, out ComponentActivity>

fun BoardRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun BoardRule.click(text: String, substring: Boolean = false) {
    waitForText(text, substring)
    // The first match is taken when several nodes show the text.
    onAllNodesWithText(text, substring)[0].performClick()
    waitForIdle()
}

/** Pairs with the server's code, picks the staff member and opens the shift with the PIN. */
fun BoardRule.pairAndLogin(server: BoardServer, staff: String = "Анна Хостес", pin: String = "1111") {
    onNodeWithText("Код привязки").performTextInput(server.pairingCode)
    click("Привязать кабинет")
    click(staff)
    onNodeWithText("PIN").performTextInput(pin)
    click("Открыть смену")
}

/** Saves what the activity's window shows as a PNG under target/screenshots. */
fun BoardRule.screenshot(name: String): File {
    waitForIdle()
    val window = activity.window
    val bmp = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
    var rc = -1
    // The callback runs on the main looper, so rc stays -1 until the next waitForIdle lets it run.
    PixelCopy.request(window, bmp, { rc = it }, Handler(Looper.getMainLooper()))
    waitForIdle()
    check(rc == PixelCopy.SUCCESS) { "PixelCopy failed: $rc" }
    val out = File("target/screenshots/$name")
    out.parentFile.mkdirs()
    out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("SCREENSHOT ${out.absolutePath}")
    return out
}
