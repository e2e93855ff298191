package ru.obvolix.board

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Another client of the stand-in (the cabinet) with its own device and shift, over plain HTTP. */
class OtherClient(private val server: BoardServer) {
    private val http = OkHttpClient()
    private val json = Json { ignoreUnknownKeys = true }
    private var device = ""
    private var access = ""
    init {
        // No token exists yet, so pairing goes out with an empty device header and an empty
        // bearer.
        device = json.decodeFromString(PairResult.serializer(), send("POST", "v1/board/pair", """{"code":"${server.pairingCode}"}""")).deviceToken
        // This is a second shift under staffId s-ivan, apart from the board's own; a null access
        // fails here.
        access = json.decodeFromString(Shift.serializer(), send("POST", "v1/board/login", """{"staffId":"s-ivan","pin":"2222"}""")).access!!
    }

    private fun send(method: String, path: String, body: String): String = http.newCall(Request.Builder().url(server.url + path)
        .header("X-Board-Device", device).header("Authorization", "Bearer $access")
        .method(method, body.toRequestBody("application/json".toMediaType())).build()).execute()
        .use { r -> r.body!!.string().also { check(r.isSuccessful) { "$method $path: ${r.code} $it" } } }

    /** Creates (id null) or replaces a booking. */
    fun save(id: String?, input: BookingInput) {
        // A null id gives POST to the collection; an id gives PUT to collection/id.
        send(if (id == null) "POST" else "PUT", "v1/cabinet/venues/${server.venueId}/reservations" + id?.let { "/$it" }.orEmpty(),
            json.encodeToString(BookingInput.serializer(), input))
    }
}

val inDialog = hasAnyAncestor(isDialog())

fun BoardRule.has(matcher: SemanticsMatcher) = onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

fun BoardRule.waitGone(text: String) = waitUntil(15_000) { !has(hasText(text, substring = true)) }

/** Scrolls the node into view when it sits in a scrolled form or list, then clicks it. */
fun BoardRule.click(node: SemanticsNodeInteraction) {
    // performScrollTo throws on nodes outside a scroll container; that failure is ignored.
    runCatching { node.performScrollTo() }
    node.performClick()
    waitForIdle()
}

/** Waits for an enabled node that [matcher] finds and clicks it. */
fun BoardRule.tap(matcher: SemanticsMatcher) {
    // Disabled matches are passed over, so a button that is enabled later is waited for rather
    // than pressed early.
    waitUntil(15_000) { has(matcher and isEnabled()) }
    click(onAllNodes(matcher and isEnabled())[0])
}

fun BoardRule.tapText(text: String, substring: Boolean = false, dialog: Boolean = true) =
    tap(if (dialog) hasText(text, substring) and inDialog else hasText(text, substring))

fun BoardRule.tapDesc(description: String) = tap(hasContentDescription(description))

/** Clicks the node [offset] places after the one [matcher] finds among its siblings (buttons shown as a bare "x"). */
fun BoardRule.tapSibling(matcher: SemanticsMatcher, offset: Int = 1) {
    fun sibling(): SemanticsNodeInteraction {
        val id = onNode(matcher).fetchSemanticsNode().id
        val all = onNode(matcher).onParent().onChildren()
        return all[all.fetchSemanticsNodes().indexOfFirst { it.id == id } + offset]
    }
    // has(matcher) comes first because sibling() throws while the node is absent.
    waitUntil(15_000) { has(matcher) && SemanticsProperties.Disabled !in sibling().fetchSemanticsNode().config }
    click(sibling())
}

/** Waits for [text] before main-clock time [deadline], the board's first 35 s poll: so it came by the stream. */
fun BoardRule.waitStreamed(text: String, deadline: Long) {
    // Stops early once the clock passes the deadline, so the check below fails instead of timing
    // out.
    waitUntil(30_000) { has(hasText(text)) || mainClock.currentTime > deadline }
    check(has(hasText(text)) && mainClock.currentTime <= deadline) { "\"$text\" did not come through the stream" }
}

fun BoardRule.login(server: BoardServer) {
    pairAndLogin(server)
    waitForText("Ольга Смирнова · 4")
}

fun BoardRule.tile(table: String): SemanticsNodeInteraction {
    waitUntil(15_000) { has(hasContentDescription("Стол $table")) }
    return onNode(hasContentDescription("Стол $table"))
}

/** Taps a table on the plan, then the booking of [guest] in the table's list. */
fun BoardRule.openCard(table: String, guest: String) {
    tile(table).performSemanticsAction(SemanticsActions.OnClick)
    tapText(guest, substring = true)
    waitUntil(15_000) { has(hasContentDescription("Закрыть карточку брони")) }
}

/** Holds a finger on a table until its fan shows [shown], then moves it along [path] and lifts it. */
fun BoardRule.holdAndMove(table: String, shown: String, path: TouchInjectionScope.() -> List<Offset>) {
    tile(table).performTouchInput { down(center) }
    waitForText(shown)
    tile(table).performTouchInput { path().forEach { moveTo(it) }; up() }
    waitForIdle()
}
