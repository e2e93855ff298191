/*
 * Drives the real board against BoardServer through the host's jobs. Each test logs in with
 * login(), acts through the board's dialogs, card and fan, then polls the server's reservations or
 * waitlist with serverHas and, where it matters, waits for the result on the board. OtherClient
 * writes to the same server from outside the board, which lets tests provoke a version conflict
 * and changes that reach the board only through its live stream. JUnit builds a new instance per
 * test, so each test gets its own server, stopped in stop().
 */
package ru.obvolix.board

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.unit.dp
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The host's work on a live board against the stand-in, each job checked on the server and on the board. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class BoardWorkTest {
    private val server = startServer()

    @get:Rule val rule = createAndroidComposeRule<BoardActivity>()

    @After fun stop() = server.stop()

    /**
     * Reads the server's current state on every call; throws if no reservation has [id].
     */
    private fun booking(id: String) = server.reservations().first { it.id == id }
    /**
     * Board writes reach the server asynchronously, so server-side checks poll for up to 15 s
     * instead of reading once.
     */
    private fun serverHas(check: () -> Boolean) = rule.waitUntil(15_000, check)
    private fun field(label: String) = rule.onNode(hasText(label) and inDialog)
    /**
     * A booking for a party of 2, starting now and lasting 90 minutes, on one table id; the party
     * size is why the streamed tiles read "· 2".
     */
    private fun newBooking(first: String, last: String, table: String, source: String? = null) =
        BookingInput("", listOf(table), 2, Instant.now().toString(), 90, "", firstName = first, lastName = last, source = source)
    private fun pickTable(label: String) {
        // The chip reads "Столы: 0" while no table is chosen; the table's label and "Готово" are
        // then tapped inside the picker dialog.
        rule.tapText("Столы: 0")
        rule.tapText(label)
        rule.tapText("Готово")
    }
    private fun reseatTo(chip: String) {
        // The reseat control is the node right after the one with this description, so it is
        // reached through tapSibling; its chips sit in the dialog's scrolling list, which must be
        // scrolled to the chip before it can be tapped.
        rule.tapSibling(hasContentDescription("Повторить ту же бронь на другую дату"))
        rule.onNode(hasScrollToNodeAction() and inDialog).performScrollToNode(hasText(chip))
        rule.tapText(chip)
    }

    @Test
    fun createAndEditBookings() {
        rule.login(server)
        rule.tapText("＋ Бронь", dialog = false)
        field("Поиск по имени или телефону").performTextInput("Козлов")
        // Choosing a returning guest makes the booking take that guest's stored id, name and
        // phone, which the assertion below checks.
        rule.tapText("Вернуть гостя Дмитрий Козлов")
        pickTable("2")
        rule.tapText("Посадить")
        rule.waitGone("Новая бронь")
        // The test expects the server to name this first new booking r-1; the picker's label "2"
        // becomes table id t2 on the server.
        serverHas { server.reservations().any { it.id == "r-1" && it.status == "seated" } }
        booking("r-1").run { assertEquals(listOf("g4", "Дмитрий", "Козлов", "+79998887766", listOf("t2")), listOf(guestId, guestName, guestLastName, guestPhone, tableIds)) }
        rule.waitForText("Дмитрий Козлов · 1")

        rule.openCard("5", "Павел Иванов")
        rule.tapDesc("Перенести или изменить бронь")
        field("Гостей").performTextReplacement("6")
        rule.tapText("Сохранить")
        rule.waitGone("Изменить бронь")
        serverHas { booking("r2").partySize == 6 }

        // The cabinet changes the booking while the host's form is open: the server refuses the stale version.
        rule.openCard("5", "Павел Иванов")
        rule.tapDesc("Перенести или изменить бронь")
        // The cabinet writes r2 while the host's form is still open, sending no expected version;
        // the host's save that follows is the one refused.
        OtherClient(server).save("r2", booking("r2").input().copy(comment = "Другой клиент", expectedVersion = null))
        field("Гостей").performTextReplacement("7")
        rule.tapText("Сохранить")
        rule.waitForText("Бронь уже изменили — обновите доску")
        // Only the cabinet's write stands: the party stays at the earlier 6 and the host's 7 is
        // never applied.
        assertEquals(listOf(6, "Другой клиент"), booking("r2").run { listOf(partySize, comment) })
    }

    @Test
    fun statusActionsAndExtend() {
        rule.login(server)
        // dialog = false because the section tabs sit on the board itself, not in a dialog.
        rule.tapText("Веранда", dialog = false)
        rule.openCard("11", "Дмитрий Козлов")
        rule.tapText("Подтвердить")
        serverHas { booking("r4").status == "confirmed" }
        rule.tapDesc("Закрыть карточку брони")

        // The walk-in r6 (90 min, seated 30 min ago) is extended by 30, then by 60 minutes.
        rule.openCard("12", "Гость")
        // This description belongs to the +30 button: 90 + 30 = 120.
        rule.tapDesc("Гость сейчас за столом; развернуть бронь")
        serverHas { booking("r6").durationMin == 120 }
        // The +60 button has no description of its own and is the next sibling of +30: 120 + 60 =
        // 180.
        rule.tapSibling(hasContentDescription("Гость сейчас за столом; развернуть бронь"))
        serverHas { booking("r6").durationMin == 180 }
        rule.tapDesc("Закрыть карточку брони")

        rule.tapText("Основной зал", dialog = false)
        // Kotlin destructures a List through component1 to component5, exactly the five strings of
        // each row.
        for ((table, guest, button, id, status) in listOf(
            listOf("5", "Павел Иванов", "Посадить", "r2", "seated"),
            listOf("1", "Ольга Смирнова", "Не пришёл", "r5", "no_show"),
            listOf("3", "Ольга Смирнова", "Завершить", "r1", "completed"),
        )) {
            rule.openCard(table, guest)
            rule.tapText(button)
            serverHas { booking(id).status == status }
            rule.tapDesc("Закрыть карточку брони")
        }
        rule.openCard("4", "Павел Иванов")
        rule.tapText("Отменить")
        field("Причина отмены").performTextInput("Гость заболел")
        rule.tapText("Подтвердить отмену")
        serverHas { booking("r7").status == "cancelled" }
        assertEquals("Гость заболел", booking("r7").cancelReason)
    }

    @Test
    fun reseatSwapAndDrag() {
        rule.login(server)
        // Hold the seated r1 on table 3, pull it down through the reseat sector and release it over table 4.
        val t3 = rule.tile("3").fetchSemanticsNode().boundsInRoot
        // Touch input is local to table 3's tile, so table 4's centre in the root minus table 3's
        // top-left gives the drop point in the tile's own coordinates.
        val to = rule.tile("4").fetchSemanticsNode().boundsInRoot.center - t3.topLeft
        rule.holdAndMove("3", "⇄\nПересадить") {
            // The 60 dp point lies in the lower sector; 130 dp is the same pull past the carry
            // distance as drag() in DemoBoardTest; the midpoint adds one step on the way to table
            // 4.
            val down = center + Offset(0f, 130.dp.toPx())
            listOf(center + Offset(0f, 60.dp.toPx()), down, (down + to) / 2f, to)
        }
        serverHas { booking("r1").tableIds == listOf("t4") }

        rule.tapText("Веранда", dialog = false)
        rule.openCard("10", "Екатерина Петрова")
        reseatTo("Веранда · 13")
        rule.tapText("Пересадить")
        serverHas { booking("r3").tableIds == listOf("t13") }
        // r4 alone holds table 11 at that time, so the two bookings trade tables.
        reseatTo("Веранда · 11 · обмен с Дмитрий Козлов")
        rule.tapText("Обменять")
        serverHas { booking("r3").tableIds == listOf("t11") && booking("r4").tableIds == listOf("t13") }
    }

    @Test
    fun waitlist() {
        rule.login(server)
        rule.tapText("Лист ожидания", substring = true, dialog = false)
        // Each entry gets its own form; waitGone waits for that form to close before the next one
        // opens.
        for ((name, size) in listOf("Нина Уходящая" to "2", "Олег Ждущий" to "3")) {
            rule.tapText("Лист")
            field("Имя гостя").performTextInput(name)
            field("Гостей").performTextReplacement(size)
            rule.tapText("Записать")
            rule.waitGone("Имя гостя")
        }
        // The button is picked by a sibling holding the guest's row text, so only that row's
        // button matches.
        rule.tap(hasText("Ушёл") and hasAnySibling(hasText("Нина Уходящая", substring = true)))
        serverHas { server.waitlist().first { it.name == "Нина Уходящая" }.status == "left" }

        rule.tap(hasText("Посадить") and hasAnySibling(hasText("Олег Ждущий", substring = true)))
        // Offset -1: each table's checkbox is the node just before its t-label, and tapSibling
        // waits until it is enabled.
        rule.tapSibling(hasText("t1") and inDialog, -1)
        rule.tapSibling(hasText("t2") and inDialog, -1)
        rule.tapText("Посадить")
        serverHas { server.waitlist().first { it.name == "Олег Ждущий" }.status == "seated" }
        // single() also proves just one reservation was made for the seated entry, holding both
        // tables and the party of 3.
        server.reservations().single { it.guestName == "Олег Ждущий" }.run {
            assertEquals(listOf("seated", listOf("t1", "t2"), 3), listOf(status, tableIds, partySize))
        }
        rule.waitForText("Очередь пуста.")
        rule.waitForText("Олег Ждущий · 3")
    }

    @Test
    fun guestProfile() {
        rule.login(server)
        rule.tapText("Веранда", dialog = false)
        rule.openCard("10", "Екатерина Петрова")
        rule.tapDesc("Редактировать гостя")
        field("Имя").performTextReplacement("Катя")
        field("Фамилия").performTextReplacement("Смит")
        field("Заметка").performTextReplacement("Пишет заранее")
        rule.tapText("Сохранить")
        serverHas { booking("r3").guestName == "Катя" }
        assertEquals(listOf("Смит", "Пишет заранее"), booking("r3").run { listOf(guestLastName, guestNote) })
        rule.waitForText("Катя Смит")
        rule.waitForText("Пишет заранее")
    }

    @Test
    fun liveUpdates() {
        // Taken before login so the deadline is no later than the board's first poll; anything
        // shown before it came through the stream.
        val firstPoll = rule.mainClock.currentTime + 35_000
        rule.login(server)
        val cabinet = OtherClient(server)
        cabinet.save(null, newBooking("Вера", "Эфирова", "t2"))
        rule.waitStreamed("Вера Эфирова · 2", firstPoll)

        // After the server drops the stream, a call (only the stream brings those) and a change still arrive.
        server.closeStreams()
        // The closed stream ends on the main thread: the looper has to turn before the board reconnects.
        rule.waitUntil(15_000) { rule.waitForIdle(); server.openStreams == 1 }
        // Sent only after the server counts one open stream again.
        server.ringCall(IncomingCall("+79990001122", "Гость"))
        rule.waitForText("☎ +79990001122", substring = true)
        cabinet.save(null, newBooking("Глеб", "Поздний", "t4"))
        rule.waitStreamed("Глеб Поздний · 2", firstPoll)
    }

    @Test
    fun callsAndStaffRequests() {
        rule.login(server)
        server.ringCall(IncomingCall("+79990001122", "Гость"))
        // Hides the call banner; the second ring below is then booked from its own banner.
        rule.tapText("Скрыть", dialog = false)
        rule.waitGone("☎ +79990001122")

        server.ringCall(IncomingCall("+79990001122", "Гость"))
        // A booking made from the call banner carries the caller's phone, and the server records
        // its source as phone.
        rule.tapText("Бронь", dialog = false)
        pickTable("2")
        rule.tapText("Забронировать")
        serverHas { server.reservations().any { it.guestPhone == "+79990001122" } }
        assertEquals("phone", server.reservations().single { it.guestPhone == "+79990001122" }.source)

        server.raiseStaffCall("t2", "Принести воду")
        server.raiseStaffCall("t4", "Плед", "request")
        rule.waitForText("2 · Принести воду · Ждёт персонал")
        rule.waitForText("4 · Плед · Ждёт персонал")
        // The history opens from the fan of a free table (left sector).
        rule.holdAndMove("4", "≡\nИстория") { listOf(center - Offset(40.dp.toPx(), 0f), center - Offset(70.dp.toPx(), 0f)) }
        rule.waitForText("История вызовов и заказов")
        rule.onNode(hasText("2 · Принести воду") and inDialog).assertExists()
        rule.onNode(hasText("4 · Плед") and inDialog).assertExists()
    }

    @Test
    fun inboxPopupsAndUnread() {
        rule.login(server)
        // r4 came from the app 4 minutes ago (a popup, unread); r5, 3 hours ago, counts as seen.
        rule.waitForText("Колокольчик · 1")
        // A new app booking adds one unread: the bell goes from 1 to 2.
        OtherClient(server).save(null, newBooking("Анна", "Онлайн", "t13", source = "app"))
        rule.waitForText("Анна Онлайн · ", substring = true)
        rule.tapText("Колокольчик · 2", dialog = false)
        rule.waitForText("Колокольчик")
        // This Закрыть closes the inbox dialog; the next one is on r4's popup, found by the guest
        // name beside it.
        rule.tapText("Закрыть")
        rule.tap(hasText("Закрыть") and hasAnySibling(hasText("Дмитрий Козлов", substring = true)))
        rule.waitUntil(5_000) { !rule.has(hasText("Дмитрий Козлов", substring = true)) }

        // Recreating the activity checks what survives: the new booking still shows, the read
        // state leaves the bell without a count, and the closed popup does not return.
        rule.activityRule.scenario.recreate()
        rule.waitForText("Анна Онлайн · ", substring = true)
        assertFalse(rule.has(hasText("Колокольчик · ", substring = true)))
        assertFalse(rule.has(hasText("Дмитрий Козлов", substring = true)))
        rule.waitForText("Колокольчик")
    }
}
