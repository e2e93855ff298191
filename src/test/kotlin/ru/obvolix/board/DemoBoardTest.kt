/*
 * Exercises the board's demo mode through Compose semantics: every test but the first opens the
 * demo from the pairing screen with openDemo(), works a table dialog, card, fan, swipe, drag or
 * list dialog, and checks the counts in the rail labels and the texts on the tiles. The private
 * helpers find controls by geometry where they carry no text or description of their own: the +60
 * button by its row, a checkbox by its row's height, and drop points by turning root bounds into
 * the dragged tile's coordinates. header() and HEADER read the open card's status line.
 */
package ru.obvolix.board

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The board's jobs on the demo board (no device, no network): demoSnapshot() seats Соколова (2), Наумов (3),
 * Гаспарян (5), Литвинов (7), Ким (9), Верещагина (12) and Абрамов (14); Рахимов (8) is a late request; Белова (4),
 * Дорохов (10) and Тагиров (16) are confirmed and expected soon; tables 1, 6, 11, 13 and 15 are free; Павел Ситников
 * and Ирина Пак wait. Every change is local to the demo store, so each test starts from that board.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DemoBoardTest {
    @get:Rule
    val rule = createAndroidComposeRule<BoardActivity>()

    @Test
    fun demoShowsPlan() {
        // Without pairing the activity opens on the pairing screen, where Демо can be clicked at
        // once.
        rule.onNodeWithText("Демо").performClick()
        rule.onNodeWithText("Соколова · 2").assertIsDisplayed()
    }

    @Test
    fun sectionPanelListsItsBookings() {
        openDemo()
        // The rail label is cut by maxLines, so it is matched by its start; 7 guests sit in the demo.
        rule.onNodeWithText("● Гости в зале 7").assertExists()
        rule.click("● Гости в зале", substring = true)
        rule.waitForText("Гости в зале")
        val seated = listOf("Ким · 5", "Абрамов · 7", "Соколова · 2", "Наумов · 4", "Литвинов · 4", "Гаспарян · 6", "Верещагина · 2")
        // The dialog's list is the only node with a scroll-to-index action; rows outside its
        // window are composed only once scrolled to.
        val list = rule.onNode(hasScrollToIndexAction())
        for (guest in seated) {
            // A row must carry both the time-prefixed text, such as "HH:mm · <name> · 5 гостей",
            // and the seated status.
            val row = hasTextMatching(Regex("""\d\d:\d\d · $guest гостей""")) and hasText("За столом")
            list.performScrollToNode(row)
            rule.onNode(row).assertIsDisplayed()
        }
        // Bookings of other sections are not listed.
        rule.onAllNodes(hasText("Белова · 3 гостей", substring = true)).assertCountEquals(0)
        rule.onAllNodes(hasText("Рахимов · 3 гостей", substring = true)).assertCountEquals(0)
        // After closing, no node keeps the dialog's title, so the close really dismissed it.
        closeDialog()
        rule.onAllNodesWithText("Гости в зале").assertCountEquals(0)
    }

    @Test
    fun tableDialogBooksTheTable() {
        openDemo()
        tile("1").performClick()
        // The table dialog's title gives table 1 two seats; nothing is booked on it in the demo.
        rule.waitForText("Стол 1 · 2 мест")
        rule.onNodeWithText("Нет броней на этот день").assertExists()
        rule.click("Бронь")
        rule.waitForText("Новая бронь")
        // The table the dialog came from is already chosen.
        rule.onNodeWithText("Столы: 1").assertExists()
        rule.onNodeWithText("Имя").performTextInput("Орлова")
        rule.onNodeWithText("Гостей").performTextReplacement("2")
        rule.click("Забронировать")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Новая бронь").fetchSemanticsNodes().isEmpty() }
        onTile("1", "Орлова · 2").assertIsDisplayed()
        // Three confirmed bookings were expected; the new one makes 3 + 1 = 4.
        rule.onNodeWithText("◷ Ожидаются 4").assertExists()
        // The table's dialog now lists the booking.
        tile("1").performClick()
        // A booking made from the table dialog is listed as confirmed.
        rule.onNode(hasText("· Орлова · 2 гостей", substring = true) and hasText("Подтверждена")).assertExists()
    }

    @Test
    fun pickedGuestKeepsPhone() {
        openDemo()
        tile("1").performClick()
        rule.click("Бронь")
        rule.onNodeWithText("Поиск по имени или телефону").performTextInput("Иван")
        // Picking a returning guest fills name and phone; the party stays at the form's default,
        // which the row below shows as 1.
        rule.click("Вернуть гостя Иван Иванов")
        rule.click("Забронировать")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Новая бронь").fetchSemanticsNodes().isEmpty() }
        tile("1").performClick()
        rule.click("· Иван Иванов · 1 гостей", substring = true)
        // The QR dialog shows the phone kept from the picked guest, since none was typed.
        rule.onNodeWithContentDescription("Показать QR-код клиента").performClick()
        rule.onNode(hasText("+79000000001") and hasAnyAncestor(isDialog())).assertExists()
    }

    @Test
    fun reservationCardSeatsExtendsAndCompletes() {
        openDemo()
        tile("4").performClick()
        rule.waitForText("Стол 4 · 4 мест")
        rule.click("· Белова · 3 гостей", substring = true)
        rule.waitForText("Белова")
        // header() returns "" when no node or several nodes match HEADER, so startsWith simply
        // fails, and the waitUntil checks below keep polling instead of throwing.
        assertTrue(header().startsWith("Подтверждена · "))

        rule.click("Посадить")
        rule.waitUntil(5_000) { header().startsWith("За столом · ") }
        // The end time after seating is the base for both extensions: 20:30 becomes 21:00 after
        // +30 and 22:00 after the further +60, which is end + 90.
        val end = headerEnd()

        // The extend buttons are at the bottom of the card's scrolling column.
        rule.onNodeWithContentDescription(EXTEND_30).performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(end.plusMinutes(30), headerEnd())

        // +60 has no description of its own, so extend60Button finds it by position.
        extend60Button().performClick()
        rule.waitForIdle()
        assertEquals(end.plusMinutes(90), headerEnd())

        rule.onNodeWithText("Завершить").performScrollTo().performClick()
        rule.waitUntil(5_000) { header().startsWith("Ушли · ") }
        // A finished card offers neither completion nor extension.
        rule.onAllNodesWithText("Завершить").assertCountEquals(0)
        rule.onAllNodesWithContentDescription(EXTEND_30).assertCountEquals(0)
    }

    @Test
    fun reservationCardCancelsWithReason() {
        openDemo()
        // The rail's expected-bookings item opens the list that holds table 16's booking.
        rule.click("◷ Ожидаются", substring = true)
        rule.waitForText("Ожидаются")
        rule.click("· Тагиров · 4 гостей", substring = true)
        rule.waitForText("Тагиров")
        rule.click("Отменить")
        rule.waitForText("Подтвердить отмену")
        // No reason, no cancel.
        rule.onNodeWithText("Подтвердить отмену").assertIsNotEnabled()
        rule.onNodeWithText("Причина отмены").performTextInput("Перенесли на завтра")
        rule.onNodeWithText("Подтвердить отмену").assertIsEnabled()
        rule.click("Подтвердить отмену")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Подтвердить отмену").fetchSemanticsNodes().isEmpty() }
        // The card is closed and the booking has left the expected ones...
        rule.onAllNodes(hasText("· Тагиров · 4 гостей", substring = true)).assertCountEquals(0)
        closeDialog()
        // Expected bookings drop from 3 to 2.
        rule.onNodeWithText("◷ Ожидаются 2").assertExists()
        // Table 16's tile no longer shows the guest.
        rule.onAllNodes(hasText("Тагиров", substring = true) and hasAnyAncestor(hasContentDescription("Стол 16"))).assertCountEquals(0)
        // ...for the day's history, where its card tells the reason.
        rule.click("≡ История дня", substring = true)
        rule.waitForText("История дня")
        rule.onNode(hasText("· Тагиров · 4 гостей", substring = true) and hasText("Отменена")).assertExists()
        rule.click("· Тагиров · 4 гостей", substring = true)
        rule.waitUntil(5_000) { header().startsWith("Отменена · ") }
        rule.onNodeWithText("Перенесли на завтра").assertExists()
        // A cancelled card offers no second cancel.
        rule.onAllNodesWithText("Отменить").assertCountEquals(0)
    }

    @Test
    fun fanRunsItsAction() {
        openDemo()
        // Hold Соколова's table: the fan of a seated table opens; up is "Завершить".
        tile("2").performTouchInput {
            down(center)
            // 600 ms of event time before moving makes this a hold that opens the fan;
            // swipeRunsItsAction moves at once and gets a swipe instead.
            advanceEventTime(600)
            moveBy(Offset(0f, -60.dp.toPx()))
        }
        rule.onNodeWithText("✓\nЗавершить").assertIsDisplayed()
        rule.onNodeWithText("+\nПродлить").assertIsDisplayed()
        // Lifting over the upper sector completes the booking: the tile clears, guests in the hall
        // go from 7 to 6 and the day's history reads 1.
        tile("2").performTouchInput { up() }
        rule.waitForIdle()
        rule.onAllNodesWithText("✓\nЗавершить").assertCountEquals(0)
        rule.onAllNodesWithText("Соколова · 2").assertCountEquals(0)
        rule.onNodeWithText("● Гости в зале 6").assertExists()
        rule.onNodeWithText("≡ История дня 1").assertExists()

        // The fan of a free table: right is "Бронь", which opens a booking for that table.
        tile("11").performTouchInput {
            down(center)
            advanceEventTime(600)
            // Held, moved 60 dp right into the right sector and lifted there.
            moveBy(Offset(60.dp.toPx(), 0f))
            up()
        }
        rule.waitForText("Новая бронь")
        // The booking form opens with the held table already chosen.
        rule.onNodeWithText("Столы: 1").assertExists()
    }

    @Test
    fun swipeRunsItsAction() {
        openDemo()
        // Right on a confirmed booking seats it: Белова (table 4).
        onTile("4", "скоро", substring = true).assertExists()
        tile("4").performTouchInput {
            down(center)
            // 90 dp right with no hold is a swipe, which seats the confirmed booking, so guests in
            // the hall go from 7 to 8.
            moveBy(Offset(90.dp.toPx(), 0f))
            up()
        }
        rule.waitForIdle()
        rule.onNodeWithText("● Гости в зале 8").assertExists()
        onTile("4", "Белова · 3").assertExists()
        rule.onAllNodes(hasText("скоро", substring = true) and hasAnyAncestor(hasContentDescription("Стол 4"))).assertCountEquals(0)

        // Left marks it as not come: Дорохов (table 10).
        tile("10").performTouchInput {
            down(center)
            // The left swipe marks a no-show: the tile loses the guest, history reads 1, and
            // expected go 3 → 2 (table 4 was seated) → 1.
            moveBy(Offset(-90.dp.toPx(), 0f))
            up()
        }
        rule.waitForIdle()
        rule.onAllNodesWithText("Дорохов · 8").assertCountEquals(0)
        rule.onNodeWithText("≡ История дня 1").assertExists()
        rule.onNodeWithText("◷ Ожидаются 1").assertExists()
    }

    @Test
    fun draggingSeatedGuestReseats() {
        openDemo()
        // Литвинов (4) onto the free 4-seat table 13: moves at once.
        drag(from = "7", to = "13")
        rule.waitForIdle()
        // A 4-seat table takes a party of 4, so the move happens without a prompt.
        onTile("13", "Литвинов · 4").assertExists()
        rule.onAllNodes(hasText("Литвинов", substring = true) and hasAnyAncestor(hasContentDescription("Стол 7"))).assertCountEquals(0)

        // Наумов (4) onto the 2-seat table 1: asks first.
        drag(from = "3", to = "1")
        // A party of 4 on a 2-seat table prompts first; until confirmed the guest stays on table
        // 3.
        rule.waitForText("Наумов → стол 1")
        rule.onNodeWithText("Мест 2, гостей 4").assertExists()
        onTile("3", "Наумов · 4").assertExists()
        rule.click("Пересадить")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Наумов → стол 1").fetchSemanticsNodes().isEmpty() }
        onTile("1", "Наумов · 4").assertExists()
        rule.onAllNodes(hasText("Наумов", substring = true) and hasAnyAncestor(hasContentDescription("Стол 3"))).assertCountEquals(0)
    }

    @Test
    fun waitlistAddsAndSeats() {
        openDemo()
        rule.click("☰ Лист", substring = true)
        rule.waitForText("Лист ожидания")
        rule.onNode(hasText("Павел Ситников · 2 гостей", substring = true)).assertExists()
        rule.click("Лист")
        rule.waitForText("Имя гостя")
        // Записать stays disabled until a name is typed.
        rule.onNodeWithText("Записать").assertIsNotEnabled()
        rule.onNodeWithText("Имя гостя").performTextInput("Олег Волков")
        rule.onNodeWithText("Гостей").performTextReplacement("3")
        rule.click("Записать")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Имя гостя").fetchSemanticsNodes().isEmpty() }
        rule.onNode(hasText("Олег Волков · 3 гостей", substring = true)).assertExists()
        // The rail's waitlist count goes from 2 to 3.
        rule.onNodeWithText("☰ Лист ожидания 3").assertExists()

        // The new row is at the bottom of the list, below its visible part.
        rule.onNode(hasText("Посадить") and hasParent(hasAnyChild(hasText("Олег Волков · 3 гостей", substring = true))))
            .performScrollTo().performClick()
        rule.waitForText("Посадить · Олег Волков")
        // Seating stays disabled until a table is ticked.
        rule.onNodeWithText("Посадить").assertIsNotEnabled()
        // Occupied tables can't be picked.
        rule.onNode(hasText("main-2, недоступно")).assertExists()
        // The checkbox has no text of its own and is found by the height of main-1's row.
        checkboxBeside("main-1").performClick()
        rule.onNodeWithText("Посадить").assertIsEnabled()
        rule.click("Посадить")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Посадить · Олег Волков").fetchSemanticsNodes().isEmpty() }
        rule.onAllNodes(hasText("Олег Волков · 3 гостей", substring = true)).assertCountEquals(0)
        closeDialog()
        rule.onNodeWithText("☰ Лист ожидания 2").assertExists()
        // The waitlist count is back to 2 and the seated guest shows on tile 1.
        onTile("1", "Олег Волков · 3").assertIsDisplayed()
    }

    @Test
    fun dayNavigationAndDatePicker() {
        openDemo()
        // Uses VenueTime's defaults: before the day-start hour in that zone the date is still the
        // previous one, so the label check depends on them.
        val today = VenueTime().day(Instant.now())
        rule.onNodeWithText(dayLabel(today)).assertExists()
        // › moves one day ahead; ‹ twice then lands on yesterday.
        rule.click("›")
        rule.waitForText(dayLabel(today.plusDays(1)))
        rule.click("‹")
        rule.click("‹")
        rule.waitForText(dayLabel(today.minusDays(1)))
        // A past shift is read-only.
        rule.onNodeWithText("＋ Бронь").assertIsNotEnabled()
        rule.click("Сегодня")
        rule.waitForText(dayLabel(today))
        rule.onNodeWithText("＋ Бронь").assertIsEnabled()

        rule.click("Дата")
        // Дата opens the platform DatePickerDialog, which ShadowDialog returns as the latest
        // dialog shown.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based, hence month + 1; the picker opens on the board's
        // current day.
        assertEquals(today, picker.datePicker.let { LocalDate.of(it.year, it.month + 1, it.dayOfMonth) })
        // Month 11 is therefore the twelfth month, which the board's label shows in its Russian
        // short form.
        picker.updateDate(2026, 11, 14)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs whatever the click posted before the label is awaited.
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForText("пн, 14 дек.")
        rule.click("Сегодня")
        rule.waitForText(dayLabel(today))
    }

    @Test
    fun themeToggles() {
        openDemo()
        rule.onNodeWithText("☾ Ночь").assertExists()
        rule.click("☾ Ночь")
        rule.waitForText("☀ День")
        // The button names the theme it switches to, so only one of the two labels is present at a
        // time.
        rule.onAllNodesWithText("☾ Ночь").assertCountEquals(0)
        // The top row's switch follows.
        rule.onNodeWithText("☀").assertExists()
        rule.click("☀ День")
        rule.waitForText("☾ Ночь")
        rule.onNodeWithText("☾").assertExists()
    }

    @Test
    fun leavingShiftReturnsToPairing() {
        openDemo()
        // Leaving drops the demo board and shows the pairing screen with its code field.
        rule.click("🔒 Уйти")
        rule.waitForText("Привязать кабинет")
        rule.onNodeWithText("Код привязки").assertExists()
        rule.onAllNodesWithText("Соколова · 2").assertCountEquals(0)
        rule.onAllNodesWithText("🔒 Уйти").assertCountEquals(0)
        // Демо stays enabled, so the demo can be opened again.
        rule.onNodeWithText("Демо").assertIsEnabled()
    }

    private fun openDemo() {
        rule.click("Демо")
        // The table 2 tile's label marks the demo board as drawn.
        rule.waitForText("Соколова · 2")
    }

    /** "Закрыть" of the open dialog (the board's booking popups have one too). */
    private fun closeDialog() {
        rule.onNode(hasText("Закрыть") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForIdle()
    }

    /**
     * Each table tile carries "Стол" plus its label as content description; texts inside it are
     * reached through onTile.
     */
    private fun tile(label: String) = rule.onNodeWithContentDescription("Стол $label")

    private fun onTile(label: String, text: String, substring: Boolean = false) =
        rule.onNode(hasText(text, substring) and hasAnyAncestor(hasContentDescription("Стол $label")))

    /** Holds a seated table, pulls down past the carry distance (Reseat is the lower sector), drops on [to]. */
    private fun drag(from: String, to: String) {
        // Both bounds are in root coordinates; target minus origin is the drop point relative to
        // the source tile's top-left, the origin of touch input inside it.
        val target = tile(to).fetchSemanticsNode().boundsInRoot.center
        val origin = tile(from).fetchSemanticsNode().boundsInRoot.topLeft
        tile(from).performTouchInput {
            down(center)
            // Held 600 ms first so the press opens the fan instead of swiping.
            advanceEventTime(600)
            moveBy(Offset(0f, 130.dp.toPx()))
            moveTo(target - origin)
            up()
        }
    }

    /** The status line of the open reservation card: "status · HH:mm–HH:mm · N гостей". */
    private fun header(): String = rule.onAllNodes(hasTextMatching(HEADER)).fetchSemanticsNodes()
        .singleOrNull()?.config?.getOrNull(SemanticsProperties.Text)?.joinToString().orEmpty()

    /**
     * Group 3 of HEADER is the end time: "За столом · 19:00–20:30 · 3 гостей" gives 20:30; the !!
     * fails when no header is shown.
     */
    private fun headerEnd(): LocalTime = LocalTime.parse(HEADER.find(header())!!.groupValues[3])

    /** The +60 button: the one beside the +30 button, in the same row. */
    private fun extend60Button(): SemanticsNodeInteraction {
        // Scrolled first so the bounds of +30, and of the row beside it, are those on screen.
        rule.onNodeWithContentDescription(EXTEND_30).performScrollTo()
        val extend30 = rule.onNodeWithContentDescription(EXTEND_30).fetchSemanticsNode().boundsInRoot
        val noDescription = SemanticsMatcher("has no content description") { SemanticsProperties.ContentDescription !in it.config }
        val beside = SemanticsMatcher("right of +30") {
            // Same top within 1 px and starting at or after +30's right edge; with text x, a click
            // action and no description, onNode fails unless exactly one node is left.
            abs(it.boundsInRoot.top - extend30.top) < 1f && it.boundsInRoot.left >= extend30.right
        }
        return rule.onNode(hasText("x") and hasClickAction() and noDescription and beside)
    }

    /** The checkbox on the row of [text] in a list of checkboxes. */
    private fun checkboxBeside(text: String): SemanticsNodeInteraction {
        val row = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot
        return rule.onNode(isToggleable() and SemanticsMatcher("beside $text") {
            // Any toggleable node whose vertical centre falls between the row's top and bottom.
            it.boundsInRoot.center.y in row.top..row.bottom
        })
    }

    /**
     * Any of the node's text parts may match, and only in part; HEADER anchors itself with ^ and
     * $.
     */
    private fun hasTextMatching(regex: Regex) = SemanticsMatcher("text matches $regex") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { regex.containsMatchIn(it.text) }
    }

    /**
     * Must equal the board's day label, so the form is short weekday, day and short month in
     * ru-RU.
     */
    private fun dayLabel(day: LocalDate) = day.format(DateTimeFormatter.ofPattern("EEE, d MMM", Locale.forLanguageTag("ru-RU")))

    private companion object {
        // The +30 button's description, the same one BoardWorkTest taps.
        const val EXTEND_30 = "Гость сейчас за столом; развернуть бронь"
        // Groups are status, start time and end time; the party count is matched but not captured.
        val HEADER = Regex("""^(.+?) · (\d\d:\d\d)–(\d\d:\d\d) · \d+ гостей$""")
    }
}
