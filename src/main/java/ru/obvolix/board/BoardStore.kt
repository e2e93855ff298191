/*
 * Holds the Compose-observable state of one venue board and runs every user action and background
 * load against it. Actions go through guarded, which allows one at a time and turns failures into
 * error; board changes go through mutate, which also checks canMutate, renews the session and ends
 * with refresh. refresh and stream share generation, lastSeq and the loads mutex, so results that
 * arrive after resetBoard or a day change are dropped. In demo mode demoSnapshot fills the board
 * and changes are applied locally through replace. Any dead-session error ends in sessionDied.
 */
package ru.obvolix.board

import java.time.Instant
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Duration
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Демо-доска: один зал с рассадкой, брони, очередь и вызовы персонала. */
internal fun demoSnapshot(now: Instant): Snapshot {
    // Every table is put in zone "main" with id "main-" plus its label, so the bar with an empty
    // label gets "main-" and booking number 7 below points at table "main-7".
    fun table(
        label: String, x: Double, y: Double, w: Double, h: Double, seats: Int,
        shape: String = "square", decor: Boolean = false, rotation: Double = 0.0,
    ) = FloorTable("main-$label", "main", label, seats, shape, decor, x, y, w, h, rotation)

    // startMin — сдвиг начала брони от текущего момента в минутах.
    fun booking(
        number: Int, guest: String, party: Int, startMin: Int, durationMin: Int,
        status: String = "seated", comment: String = "", source: String = "",
    ): Reservation {
        // Negative offsets give bookings already under way: startMin -77 starts 77 minutes before
        // now.
        val start = now.plusSeconds(startMin * 60L)
        // Seating time is three minutes after the start and is kept only for status "seated".
        val seatedAt = start.plusSeconds(180L).toString()
        // The table id and phone come from the booking number: number 2 gives table "main-2" and
        // phone "+79000000002" after padding to two digits.
        return Reservation(
            "r$number", "main", listOf("main-$number"),
            guestName = guest, guestPhone = "+790000000" + number.toString().padStart(2, '0'),
            partySize = party, start = start.toString(), durationMin = durationMin, status = status,
            comment = comment, source = source,
            seatedAt = if (status == "seated") seatedAt else null,
            createdAt = now.minusSeconds(300L).toString(),
        )
    }

    // Only "main" gets tables, so the terrace zone stays empty.
    val zones = listOf(Zone("main", "Основной зал"), Zone("terrace", "Веранда"))
    // Arguments are label, x, y, width, height and seats; the fountain is decor with zero seats
    // and К1 is turned 180 degrees.
    val tables = listOf(
        table("", 30.0, 14.0, 220.0, 40.0, 6, "bar"),
        table("1", 30.0, 86.0, 60.0, 60.0, 2, "round"),
        table("2", 112.0, 86.0, 60.0, 60.0, 2, "round"),
        table("3", 196.0, 82.0, 70.0, 68.0, 4),
        table("4", 290.0, 82.0, 70.0, 68.0, 4),
        table("5", 386.0, 86.0, 140.0, 58.0, 6, "sofa"),
        table("6", 552.0, 86.0, 60.0, 60.0, 2, "round"),
        table("7", 30.0, 190.0, 70.0, 70.0, 4, "round"),
        table("8", 122.0, 190.0, 70.0, 70.0, 4, "round"),
        table("9", 214.0, 188.0, 88.0, 74.0, 6),
        table("10", 324.0, 192.0, 140.0, 58.0, 8, "sofa"),
        table("Фонтан", 492.0, 186.0, 76.0, 76.0, 0, "fountain", true),
        table("11", 580.0, 192.0, 56.0, 56.0, 2, "round"),
        table("12", 30.0, 296.0, 70.0, 70.0, 4, "round"),
        table("13", 122.0, 296.0, 70.0, 70.0, 4, "round"),
        table("14", 214.0, 300.0, 150.0, 58.0, 7, "sofa"),
        table("15", 386.0, 292.0, 72.0, 72.0, 4),
        table("16", 478.0, 292.0, 72.0, 72.0, 4),
        table("К1", 566.0, 300.0, 48.0, 48.0, 2, "chair", rotation = 180.0),
    )
    // Default status is seated, so past starts are occupied tables; for example Ким started 122
    // minutes ago for 150 minutes and ends in 28. Future starts are confirmed, and only the "app"
    // booking ends up in the inbox.
    val reservations = listOf(
        booking(2, "Соколова", 2, -77, 120),
        booking(3, "Наумов", 4, -67, 120),
        booking(5, "Гаспарян", 6, -32, 120),
        booking(7, "Литвинов", 4, -47, 120),
        booking(9, "Ким", 5, -122, 150),
        booking(12, "Верещагина", 2, -17, 90),
        booking(14, "Абрамов", 7, -92, 180),
        booking(8, "Рахимов", 3, -17, 90, "requested", source = "app"),
        booking(4, "Белова", 3, 13, 90, "confirmed", "Нужен детский стул"),
        booking(10, "Дорохов", 8, 28, 120, "confirmed"),
        booking(16, "Тагиров", 4, 43, 120, "confirmed"),
    )
    // Created 12 and 4 minutes before now; the first entry has no zone.
    val waiting = listOf(
        WaitEntry(
            "w1", "Павел Ситников", partySize = 2, comment = "Готовы сесть у бара",
            createdAt = now.minusSeconds(720L).toString(),
        ),
        WaitEntry(
            "w2", "Ирина Пак", partySize = 4, zoneId = "main",
            createdAt = now.minusSeconds(240L).toString(),
        ),
    )
    // Two floor items: an open call on table main-8 and an accepted request on main-5.
    val floor = StFloor(
        true,
        listOf(
            StItem("call", 1, "main-8", "8", "Официант", "Счёт", "open"),
            StItem("request", 2, "main-5", "5", "Кальян", status = "accepted", group = "hookah", acceptedBy = "Мастер"),
        ),
    )
    // The inbox holds only the reservations whose source is "app". Because createdAt is five
    // minutes before now, that booking passes isRecentBooking and shows as a popup.
    return Snapshot(
        FloorPlan(zones, tables),
        BookingConfig(),
        reservations,
        waiting,
        reservations.filter { it.source == "app" },
        floor,
    )
}

/* ---------------------------------------------------------------------- */
/* Observable state + actions                                             */
/* ---------------------------------------------------------------------- */

class BoardStore(
    internal val api: BoardApi,
    private val credentials: BoardCredentials,
) {
    /**
     * Null means no shift is open; canMutate, refresh and stream all stop on null.
     */
    var shift by mutableStateOf<Shift?>(null)
        private set
    /**
     * Device context from api.context(), reloaded after pairing, logout and a dead session.
     */
    var context by mutableStateOf<BoardContext?>(null)
        private set

    /**
     * Always replaced whole, never edited in place; the internal setter is used by the extensions
     * and FrameCollector.
     */
    var snapshot by mutableStateOf(Snapshot())
        internal set

    /**
     * Set only inside guarded; while true, further guarded calls return false.
     */
    var busy by mutableStateOf(false)
        private set
    /**
     * Set when refresh fails or a cached board is shown; cleared by the next successful refresh
     * and by resetBoard.
     */
    var offline by mutableStateOf(false)
        private set
    /**
     * Text for the user; guarded clears it at the start of each action.
     */
    var error by mutableStateOf<String?>(null)
        private set
    /** Демо-режим: доска без устройства и без сети. */
    var demo by mutableStateOf(false)
        private set
    /** Текущее время доски. */
    var now by mutableStateOf(Instant.now())
        /**
         * Recency, archive and session-age checks compare against this value, not the system
         * clock.
         */
        internal set

    // Выбранный день смены; null — текущий.
    var date by mutableStateOf<LocalDate?>(null)
        /**
         * Written by goTo, login, restore and resetBoard.
         */
        private set
    /** Положение на шкале времени; null — «сейчас». */
    var clockPosition by mutableStateOf<Instant?>(null)

    // Входящий звонок, показанный поверх доски.
    var call by mutableStateOf<IncomingCall?>(null)
        /**
         * Set from a call.incoming frame; dismissCall clears it together with callExpiresAt.
         */
        internal set
    /**
     * FrameCollector sets it to 45 seconds after the call arrives.
     */
    internal var callExpiresAt: Instant? = null

    // Просмотренные брони из входящих; null — ещё не загружены.
    private var seenBookings by mutableStateOf<Set<String>?>(null)
    /** Брони, чьи попапы закрыты. */
    private var closedBookings by mutableStateOf(emptySet<String>())

    /**
     * Incremented by resetBoard; refresh compares it before and after loading to drop results from
     * an older session.
     */
    private var generation = 0
    /**
     * Sequence of the last applied frame; 0 means none, and stream sends it on reconnect.
     */
    internal var lastSeq = 0
    /**
     * Serialises refresh so two loads never write snapshot at once.
     */
    private val loads = Mutex()
    /**
     * Starts at EPOCH, so mutate calls api.session() unless bootstrap or login has recorded a
     * time.
     */
    private var sessionRefreshed: Instant = Instant.EPOCH

    /**
     * While seenBookings is null, every inbox item counts as unread.
     */
    val unreadBookings: Int get() = snapshot.inbox.count { it.id !in (seenBookings ?: emptySet()) }

    /** Попапы о новых бронях: не закрытые, не отменённые, созданные за последние полчаса. */
    val bookingPopups: List<Reservation>
        get() = snapshot.inbox.filter { it.id !in closedBookings && it.status != "cancelled" && isRecentBooking(it) }

    /**
     * A missing or unparsable createdAt counts as not recent; created 29 minutes before now is
     * recent, 31 is not.
     */
    private fun isRecentBooking(it: Reservation): Boolean {
        val created = it.createdAt ?: return false
        return runCatching { Instant.parse(created) > now.minusSeconds(30 * 60) }.getOrDefault(false)
    }

    /** Сколько просмотренных id хранить; лишние старые отбрасываются. */
    private val inboxSeenCap = 400

    /**
     * Просмотренные id из текущих входящих хранятся всегда; из остальных —
     * только последние, пока общее число не превысит лимит.
     */
    private fun markBookingsSeen(ids: List<String>) {
        // Ids still in the inbox are always kept, whatever the cap.
        val inbox = snapshot.inbox.mapTo(HashSet()) { it.id }
        val seen = (seenBookings ?: emptySet()) + ids
        val kept = seen.intersect(inbox)
        // The set keeps insertion order, so takeLast keeps the most recently seen ids outside the
        // inbox: with 10 inbox ids kept and 500 others, the last 390 others remain.
        seenBookings = kept + (seen - kept).toList().takeLast((inboxSeenCap - kept.size).coerceAtLeast(0))
        // Stored per venue, and never in demo.
        if (!demo) shift?.venueId?.let { credentials.saveSeenBookings(it, seenBookings ?: emptySet()) }
    }

    fun markInboxSeen() = markBookingsSeen(snapshot.inbox.map { it.id })

    /** Закрыть попап брони; бронь заодно считается просмотренной. */
    fun closeBookingPopup(id: String) {
        // Closed ids are trimmed to those still in the inbox before the new id is added, so the
        // stored set does not grow without limit.
        val inbox = snapshot.inbox.mapTo(HashSet()) { it.id }
        closedBookings = closedBookings.intersect(inbox) + id
        if (!demo) shift?.venueId?.let { credentials.saveClosedBookings(it, closedBookings) }
        markBookingsSeen(listOf(id))
    }

    /**
     * A config without venueTime falls back to the defaults of VenueTime().
     */
    val venueTime: VenueTime get() = snapshot.config.venueTime ?: VenueTime()
    val day: LocalDate get() = date ?: venueTime.day(now)
    /** Выбранная смена уже закончилась. */
    val archive: Boolean get() = venueTime.start(day.plusDays(1)) <= now
    val otherShift: Boolean get() = day != venueTime.day(now)
    /** Смотрим не на текущую смену или шкала сдвинута больше чем на 15 минут. */
    val historical: Boolean get() = otherShift || (clockPosition?.let { Duration.between(now, it).abs().seconds > 15 * 60 } ?: false)
    /**
     * Needs an open shift, a reachable server and a shift that is not over.
     */
    val canMutate: Boolean get() = shift != null && !offline && !archive

    // ------------------------------------------------------------------ auth

    suspend fun bootstrap() {
        // With a stored access token, a live session wins and the cache is restored on top; the
        // result of restore is ignored there.
        guarded {
            if (credentials.access != null) {
                try {
                    shift = api.session()
                    sessionRefreshed = Instant.now()
                    restore()
                    return@guarded
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A dead session clears the stored shift and falls through to the device
                    // context; other failures show the cached board as offline if one can be
                    // restored.
                    if (e is BoardHttpError && e.deadSession) {
                        credentials.clearShift()
                    } else if (restore()) {
                        // Сервер недоступен: показываем закешированную доску.
                        offline = true
                        return@guarded
                    }
                }
            }
            // Reached when no shift could be resumed.
            if (credentials.device != null) loadContext()
        }
    }

    suspend fun pair(code: String) = guarded {
        api.pair(code)
        loadContext()
    }

    private suspend fun loadContext() {
        try {
            context = api.context()
        } catch (e: BoardHttpError) {
            // An unknown device is forgotten and the error is still thrown, so guarded shows it.
            if (e.code == "board.no_device") credentials.device = null
            throw e
        }
    }

    suspend fun login(staff: Staff, pin: String) = guarded {
        shift = api.login(staff.staffId, pin)
        sessionRefreshed = Instant.now()
        // A new login always starts on the current day and the live clock position.
        date = null; clockPosition = null
    }

    /** Демо-режим: доска без устройства и без сети. */
    fun enterDemo() {
        // resetBoard clears demo, so demo is set again only after the reset; the generation bump
        // also drops any refresh still in flight.
        resetBoard()
        demo = true
        now = Instant.now()
        shift = Shift("demo", "Иван Иванов", "hostess", "demo")
        snapshot = demoSnapshot(now)
    }

    /**
     * Выйти из смены. В демо — только сброс доски; иначе logout на сервере,
     * а сессия забывается в любом случае.
     */
    suspend fun exit() {
        guarded {
            // Read before resetBoard, which sets demo to false.
            val wasDemo = demo
            resetBoard()
            if (wasDemo) return@guarded
            try {
                api.logout()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // сервер недоступен — сессию всё равно забываем
            } finally {
                // Runs on success, on failure and on cancellation, so the local shift is always
                // forgotten.
                credentials.clearShift()
            }
            loadContext()
        }
    }

    private fun resetBoard() {
        // Makes any running refresh discard its result.
        generation++
        shift = null
        demo = false
        offline = false
        snapshot = Snapshot()
        // The next stream connects without a resume point.
        lastSeq = 0
        date = null; clockPosition = null
        dismissCall()
        // Null lets loadSeenBookings read the stored sets again for the next venue.
        seenBookings = null; closedBookings = emptySet()
    }

    /**
     * Returns false when there is no cache, the cache does not decode, or it belongs to another
     * venue than the open shift.
     */
    private fun restore(): Boolean {
        val raw = credentials.cachedBoard ?: return false
        val cached = runCatching { api.json.decodeFromString(CachedBoard.serializer(), raw) }.getOrNull() ?: return false
        if (shift != null && cached.shift.venueId != shift?.venueId) return false
        // The cached shift was saved with access set to null by refresh.
        if (shift == null) shift = cached.shift
        // Runs before the snapshot is set, while seenBookings is still null.
        loadSeenBookings(cached.snapshot.inbox)
        snapshot = cached.snapshot
        date = cached.date?.let(LocalDate::parse)
        return true
    }

    /**
     * При первой загрузке берём просмотренные и закрытые брони из хранилища.
     * Если просмотренных ещё нет, старые брони считаются просмотренными, недавние — нет.
     */
    private fun loadSeenBookings(inbox: List<Reservation>) {
        val venueId = shift?.venueId
        // Runs once per board: after seenBookings is loaded, or while the inbox is empty, it does
        // nothing.
        if (venueId == null || demo || seenBookings != null || inbox.isEmpty()) return
        closedBookings = credentials.closedBookings(venueId)
        // With nothing stored, bookings older than half an hour count as seen, so only recent ones
        // show as unread.
        seenBookings = credentials.seenBookings(venueId)
            ?: inbox.filterNot(::isRecentBooking).map { it.id }.toSet()
        // The result is saved at once, so the fallback is computed only once per venue.
        credentials.saveSeenBookings(venueId, seenBookings ?: emptySet())
    }

    /** Перейти к дню; текущий день хранится как null. */
    suspend fun goTo(target: LocalDate) {
        // Today is stored as null, so day keeps following now when the shift rolls over.
        val today = venueTime.day(now)
        date = if (target == today) null else target
        clockPosition = null
        if (!demo) refresh()
    }

    /** The date picker hands a zero-based month. */
    suspend fun applyPickedDate(year: Int, month0: Int, dayOfMonth: Int) = goTo(LocalDate.of(year, month0 + 1, dayOfMonth))

    fun dismissCall() { call = null; callExpiresAt = null }
    fun dismissError() { error = null }

    // ----------------------------------------------------------------- loops

    /** Фоновые задачи смены: часы и, кроме демо, загрузка доски и поток событий. */
    suspend fun runShift() {
        // coroutineScope returns only after all launched loops end; without a shift it returns at
        // once.
        coroutineScope {
            shift ?: return@coroutineScope
            launch { runShiftClock(this@BoardStore) }
            // Demo has no server, so only the clock runs.
            if (demo) return@coroutineScope
            launch { runShiftRefresh(this@BoardStore) }
            launch { runShiftStream(this@BoardStore) }
        }
    }

    suspend fun refresh() {
        val current = shift ?: return
        if (demo) return
        val session = generation
        loads.withLock {
            if (session != generation) return
            // Null here means the current day; it is compared again after loading.
            val today = date
            try {
                val fetched = coroutineScope { refreshNewSnapshot(today, this@BoardStore, current) }
                // Смена или выбранный день поменялись, пока шла загрузка.
                if (generation != session || today != date) return
                loadSeenBookings(fetched.inbox)
                snapshot = fetched
                offline = false
                // The cached shift has access cleared; restore can bring it back as the shift.
                credentials.cachedBoard = api.json.encodeToString(
                    CachedBoard.serializer(),
                    CachedBoard(current.copy(access = null), date?.toString(), fetched),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A dead session ends the shift; other failures mark the board offline.
                if (e is BoardHttpError && e.deadSession) {
                    sessionDied()
                } else {
                    offline = true
                    // Error text is shown only while nothing has loaded yet (no zones); a board
                    // that already has data stays on screen without a message.
                    if (snapshot.plan.zones.isEmpty()) error = e.message
                }
            }
        }
    }

    internal suspend fun stream() {
        // Reconnects 2.5 seconds after the frame flow ends or fails, until the shift is gone or
        // the session is dead.
        while (true) {
            try {
                val current = shift ?: return
                val venueId = current.venueId
                // A new stream token is requested for each connection.
                val token = api.streamToken(venueId)
                // lastSeq is passed on reconnect, so the stream resumes after the last version
                // already applied.
                // Frames arrive on OkHttp's thread; the store takes them on the main thread.
                withContext(Dispatchers.Main.immediate) {
                    api.frames(venueId, token, lastSeq).collect(FrameCollector(this@BoardStore))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (e is BoardHttpError && e.deadSession) {
                    sessionDied()
                    return
                }
            }
            delay(2500)
        }
    }

    private suspend fun sessionDied() {
        // Does nothing once the shift is already cleared, so repeated dead-session errors act only
        // once.
        if (shift == null) return
        resetBoard()
        credentials.clearShift()
        error = "Смена закончилась — войдите по PIN"
        // NonCancellable lets the context reload finish even if the calling coroutine is
        // cancelled; any failure leaves context null instead of being thrown.
        withContext(NonCancellable) {
            try { loadContext() } catch (e: Exception) { context = null }
        }
    }

    // --------------------------------------------------------------- mutations

    internal suspend fun <T> optional(block: suspend () -> T): T? =
        try { block() } catch (e: BoardHttpError) { if (e.status == 404) null else throw e }

    suspend fun findGuests(query: String): List<Guest> {
        // Demo search has one fixed guest, matched by name ignoring case or by masked phone; an
        // empty query matches it.
        if (demo) return listOf(Guest("demo-guest", "Иван Иванов", "+79000000001"))
            .filter { it.label.contains(query, ignoreCase = true) || it.phoneMasked.contains(query) }
        // Throws IllegalStateException when no shift is open.
        return api.search(checkNotNull(shift).venueId, query)
    }

    /**
     * Создать или изменить бронь; [seatNow] — сразу посадить гостя.
     * Если посадка не удалась, бронь остаётся, а ошибка показывается.
     */
    suspend fun save(old: Reservation?, input: BookingInput, seatNow: Boolean) = mutate { venue ->
        val reservation = if (demo) {
            // A new id when creating; an edit keeps the old one.
            val id = old?.id ?: UUID.randomUUID().toString()
            Reservation(id, input.zoneId, input.tableIds, guestName = input.firstName, guestLastName = input.lastName,
                // A picked guest keeps the phone that demo search shows in full, as the server keeps its guest's.
                guestPhone = input.guestId?.let { picked -> findGuests("").find { it.guestId == picked }?.phoneMasked } ?: input.phone,
                partySize = input.partySize, start = input.start,
                durationMin = input.durationMin, status = old?.status ?: "confirmed",
                version = (old?.version ?: 0) + 1, comment = input.comment, occasion = input.occasion,
                source = input.source ?: "")
        } else api.save(venue, old?.id, input)
        // The server path instead picks the booking up through the refresh in mutate.
        if (demo) replace(reservation)
        // A booking that is already seated is not moved again; demo versions count up from the old
        // one, 3 becomes 4.
        if (seatNow && reservation.status != "seated") {
            try {
                transitionInternal(venue, reservation, "seated", null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Rethrown, so guarded runs sessionDied.
                if (e is BoardHttpError && e.deadSession) throw e
                // Бронь уже создана: сообщаем только о неудачной посадке.
                error = "Бронь создана, посадка не прошла. ${e.message ?: ""}"
            }
        }
    }

    suspend fun transition(reservation: Reservation, to: String, reason: String? = null) =
        mutate { venue -> transitionInternal(venue, reservation, to, reason) }

    /**
     * save calls this directly: transition goes through mutate and guarded, which would return
     * false while save's own guarded call holds busy.
     */
    private suspend fun transitionInternal(
        venue: String,
        reservation: Reservation,
        to: String,
        reason: String?,
    ) {
        if (demo) {
            // Terminal statuses get closedAt; any other status clears it, and seatedAt changes
            // only when seating.
            replace(reservation.copy(
                status = to,
                version = reservation.version + 1,
                cancelReason = reason,
                seatedAt = if (to == "seated") now.toString() else reservation.seatedAt,
                closedAt = if (to in setOf("completed", "no_show", "cancelled")) now.toString() else null,
            ))
        } else {
            api.transition(venue, reservation, to, reason)
        }
    }

    /** Продлить на [minutes] от конца брони или от текущего момента, если она уже закончилась. */
    suspend fun extend(item: Reservation, minutes: Int) = mutate { venue ->
        if (demo) {
            // В демо длительность пересчитывается локально.
            val base = maxOf(item.plannedEnd, now)
            // Duration is measured from the planned start: start 18:00, end 20:00, now 19:00, 30
            // minutes gives end 20:30 and 150 minutes; with now 20:15 the end is 20:45 and the
            // duration 165.
            replace(item.copy(
                durationMin = ((base.plusSeconds(minutes * 60L).epochSecond - item.plannedStart.epochSecond) / 60).toInt(),
            ))
        } else {
            api.extend(venue, item, now, minutes)
        }
    }

    /**
     * Passes the store itself so reseatInZone can change its state.
     */
    suspend fun reseat(item: Reservation, tables: List<FloorTable>, swap: Reservation?) = mutate { venue ->
        reseatInZone(venue, tables, this, item, swap)
    }

    suspend fun addWait(name: String, phone: String?, size: Int, comment: String?, zone: String?) = mutate { venue ->
        val entry = if (demo) {
            WaitEntry(UUID.randomUUID().toString(), name, phone, size, comment, zone, createdAt = now.toString())
        } else api.addWait(venue, name, phone, size, comment, zone)
        // The entry is added locally in both modes; the refresh in mutate then replaces the whole
        // snapshot.
        snapshot = snapshot.copy(waiting = snapshot.waiting + entry)
    }

    suspend fun leaveWait(entry: WaitEntry) = mutate { venue ->
        if (!demo) api.leaveWait(venue, entry.id)
        snapshot = snapshot.copy(waiting = snapshot.waiting.filter { it.id != entry.id })
    }

    /**
     * Three arguments pick the extension in BoardStoreSeatWait.kt, not this member.
     */
    suspend fun seatWait(entry: WaitEntry, tables: List<FloorTable>) = mutate { venue -> seatWait(venue, tables, entry) }

    suspend fun updateGuest(reservation: Reservation, first: String?, last: String?, note: String?) = mutate { venue ->
        if (demo) {
            replace(reservation.copy(guestName = first, guestLastName = last, guestNote = note))
        } else {
            api.guestProfile(venue, reservation.guestId, first, last, note)
        }
    }

    /**
     * Removes any reservation with the same id, appends the new one and keeps the list sorted by
     * plannedStart.
     */
    internal fun replace(item: Reservation) {
        snapshot = snapshot.copy(
            reservations = (snapshot.reservations.filter { it.id != item.id } + item).sortedBy { it.plannedStart },
        )
    }

    /** Мутация доски: проверка смены и режима, при необходимости продление сессии, затем перезагрузка. */
    private suspend fun mutate(block: suspend (String) -> Unit): Boolean = guarded {
        // Failed checks throw IllegalStateException, and guarded shows their message.
        val current = checkNotNull(shift) { "Смена закончилась — войдите по PIN" }
        check(canMutate) { if (archive) "Прошедшая смена — только просмотр" else "Нет связи — только просмотр" }
        // The session is renewed when the last renewal was more than ten minutes ago by the board
        // clock.
        if (!demo && sessionRefreshed.plusSeconds(600) < now) {
            api.session()
            sessionRefreshed = now
        }
        block(current.venueId)
        // refresh catches its own failures, so the action still counts as done when the reload
        // fails.
        refresh()
    }

    /** Одно действие за раз; ошибка показывается пользователю, результат — удалось ли. */
    private suspend fun guarded(block: suspend () -> Unit): Boolean {
        // A rejected call leaves error as it was.
        if (busy) return false
        busy = true
        error = null
        try {
            block()
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A dead session ends the shift only while one is open; otherwise the exception text,
            // or a generic one, is shown.
            if (e is BoardHttpError && e.deadSession && shift != null) {
                sessionDied()
            } else {
                error = e.message ?: "Не удалось выполнить действие"
            }
            return false
        } finally {
            busy = false
        }
    }
}
