package ru.obvolix.board

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import java.net.HttpURLConnection
import java.net.URL

/** Helpers for ShiftTest: the board is up once the plan's tiles and a guest on them show. */
fun BoardRule.waitForBoard(timeout: Long = 10_000) {
    // The plan is drawn once a tile described as table 3 exists. The guest name then shows that
    // bookings have loaded too.
    waitUntil(timeout) { onAllNodesWithContentDescription("Стол 3").fetchSemanticsNodes().isNotEmpty() }
    waitForText("Смирнова", substring = true, timeout = timeout)
}

/** True while a node with that exact text is on screen. */
fun BoardRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** The HTTP status the server gives to GET v1/board/session with that access token. */
fun sessionStatus(server: BoardServer, access: String): Int =
    (URL(server.url + "v1/board/session").openConnection() as HttpURLConnection).run {
        setRequestProperty("Authorization", "Bearer $access")
        // Reading responseCode sends the request. The connection is closed even when that throws.
        try { responseCode } finally { disconnect() }
    }
