package ru.obvolix.board

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/* ---------------------------------------------------------------------- */
/* Observable state + actions                                             */
/* ---------------------------------------------------------------------- */

class BoardStore(
    internal val api: BoardApi,
    private val credentials: BoardCredentials,
) {
    var shift by mutableStateOf<Shift?>(null)
        private set
    var context by mutableStateOf<BoardContext?>(null)
        private set

    var snapshot by mutableStateOf(Snapshot())
        internal set

    var busy by mutableStateOf(false)
        private set
    var offline by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    /** Демо-режим: доска без устройства и без сети. */
    var demo by mutableStateOf(false)
        private set
    /** Текущее время доски. */
    var now by mutableStateOf(Instant.now())
        internal set

    // Выбранный день смены; null — текущий.
    var date by mutableStateOf<LocalDate?>(null)
        private set
    /** Положение на шкале времени; null — «сейчас». */
    var clockPosition by mutableStateOf<Instant?>(null)

    // Входящий звонок, показанный поверх доски.
    var call by mutableStateOf<IncomingCall?>(null)
        internal set
    internal var callExpiresAt: Instant? = null

    // Просмотренные брони из входящих; null — ещё не загружены.
    private var seenBookings by mutableStateOf<Set<String>?>(null)
    /** Брони, чьи попапы закрыты. */
    private var closedBookings by mutableStateOf(emptySet<String>())

    private var generation = 0
    internal var lastSeq = 0
    private val loads = Mutex()
    private var sessionRefreshed: Instant = Instant.EPOCH

    val unreadBookings: Int get() = snapshot.inbox.count { it.id !in (seenBookings ?: emptySet()) }

    /** Попапы о новых бронях: не закрытые, не отменённые, созданные за последние полчаса. */
    val bookingPopups: List<Reservation>
        get() = snapshot.inbox.filter { it.id !in closedBookings && it.status != "cancelled" && isRecentBooking(it) }

    private fun isRecentBooking(it: Reservation): Boolean {
        val created = it.createdAt ?: return false
        // An unparsable createdAt counts as not recent, so a bad timestamp never raises a popup.
        return runCatching { Instant.parse(created) > now.minusSeconds(30 * 60) }.getOrDefault(false)
    }

    /** Сколько просмотренных id хранить; лишние старые отбрасываются. */
    private val inboxSeenCap = 400

    /**
     * Просмотренные id из текущих входящих хранятся всегда; из остальных —
     * только последние, пока общее число не превысит лимит.
     */
    private fun markBookingsSeen(ids: List<String>) {
        val inbox = snapshot.inbox.mapTo(HashSet()) { it.id }
        val seen = (seenBookings ?: emptySet()) + ids
        val kept = seen.intersect(inbox)
        // Ids still present in the inbox are always kept. Older ids fill the remaining room,
        // newest last. Example: cap 400 with 150 in the inbox leaves 250 slots, filled by the last
        // 250 of the rest. If kept alone exceeds 400, no others survive.
        seenBookings = kept + (seen - kept).toList().takeLast((inboxSeenCap - kept.size).coerceAtLeast(0))
        if (!demo) shift?.venueId?.let { credentials.saveSeenBookings(it, seenBookings ?: emptySet()) }
    }

    fun markInboxSeen() = markBookingsSeen(snapshot.inbox.map { it.id })

    /** Закрыть попап брони; бронь заодно считается просмотренной. */
    fun closeBookingPopup(id: String) {
        val inbox = snapshot.inbox.mapTo(HashSet()) { it.id }
        // Closed ids no longer in the inbox are pruned here, so the stored set never grows beyond
        // the current inbox plus this id.
        closedBookings = closedBookings.intersect(inbox) + id
        if (!demo) shift?.venueId?.let { credentials.saveClosedBookings(it, closedBookings) }
        markBookingsSeen(listOf(id))
    }

    val venueTime: VenueTime get() = snapshot.config.venueTime ?: VenueTime()
    val day: LocalDate get() = date ?: venueTime.day(now)
    /** Выбранная смена уже закончилась. */
    val archive: Boolean get() = venueTime.start(day.plusDays(1)) <= now
    val otherShift: Boolean get() = day != venueTime.day(now)
    /** Смотрим не на текущую смену или шкала сдвинута больше чем на 15 минут. */
    val historical: Boolean get() = otherShift || (clockPosition?.let { Duration.between(now, it).abs().seconds > 15 * 60 } ?: false)
    val canMutate: Boolean get() = shift != null && !offline && !archive

    // ------------------------------------------------------------------ auth

    suspend fun bootstrap() {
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
                    // A dead session wipes the stored shift and falls through to the device
                    // context. Other errors fall back to the cached board if one exists, in
                    // offline mode.
                    if (e is BoardHttpError && e.deadSession) {
                        credentials.clearShift()
                    } else if (restore()) {
                        // Сервер недоступен: показываем закешированную доску.
                        offline = true
                        return@guarded
                    }
                }
            }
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
            // The device binding is forgotten only when the server reports it missing. The error
            // still propagates to the caller.
            if (e.code == "board.no_device") credentials.device = null
            throw e
        }
    }

    suspend fun login(staff: Staff, pin: String) = guarded {
        shift = api.login(staff.staffId, pin)
        sessionRefreshed = Instant.now()
        date = null; clockPosition = null
    }

    /** Демо-режим: доска без устройства и без сети. */
    fun enterDemo() {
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
                credentials.clearShift()
            }
            loadContext()
        }
    }

    private fun resetBoard() {
        // Bumping generation invalidates any refresh already in flight or waiting on the lock.
        generation++
        shift = null
        demo = false
        offline = false
        snapshot = Snapshot()
        lastSeq = 0
        date = null; clockPosition = null
        dismissCall()
        seenBookings = null; closedBookings = emptySet()
    }

    private fun restore(): Boolean {
        val raw = credentials.cachedBoard ?: return false
        val cached = runCatching { api.json.decodeFromString(CachedBoard.serializer(), raw) }.getOrNull() ?: return false
        // A cached board from another venue is never shown for the current shift.
        if (shift != null && cached.shift.venueId != shift?.venueId) return false
        if (shift == null) shift = cached.shift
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
        // Runs once per board. After seenBookings is set, later refreshes leave it alone. An empty
        // inbox defers loading so that the fallback below has bookings to judge.
        if (venueId == null || demo || seenBookings != null || inbox.isEmpty()) return
        closedBookings = credentials.closedBookings(venueId)
        seenBookings = credentials.seenBookings(venueId)
            ?: inbox.filterNot(::isRecentBooking).map { it.id }.toSet()
        credentials.saveSeenBookings(venueId, seenBookings ?: emptySet())
    }

    /** Перейти к дню; текущий день хранится как null. */
    suspend fun goTo(target: LocalDate) {
        val today = venueTime.day(now)
        // Today is stored as null so the board follows the day change automatically.
        date = if (target == today) null else target
        clockPosition = null
        if (!demo) refresh()
    }

    fun dismissCall() { call = null; callExpiresAt = null }
    fun dismissError() { error = null }

    // ----------------------------------------------------------------- loops

    /** Фоновые задачи смены: часы и, кроме демо, загрузка доски и поток событий. */
    suspend fun runShift() {
        coroutineScope {
            // Without a shift, nothing starts. In demo mode only the clock runs.
            shift ?: return@coroutineScope
            launch {
                while (true) {
                    delay(1000)
                    now = Instant.now()
                }
            }
            if (demo) return@coroutineScope
            launch { refresh() }
            launch { stream() }
        }
    }

    suspend fun refresh() {
        val current = shift ?: return
        if (demo) return
        val session = generation
        // Only one refresh runs at a time. A refresh queued behind the lock from an older shift
        // (generation changed by resetBoard) exits without loading. This keeps a stale venue's
        // board from overwriting the new one.
        loads.withLock {
            if (session != generation) return
            val today = date
            try {
                val fetched = coroutineScope {
                    val board = async { api.board(current.venueId, today) }
                    // Config and plan are optional. A 404 keeps the previous values instead of
                    // failing the whole load.
                    val config = async { optional { api.config(current.venueId) } }
                    val plan = async { optional { api.plan(current.venueId) } }
                    val waiting = async { api.waiting(current.venueId).orEmpty() }
                    val inbox = async { api.inbox(current.venueId).orEmpty() }
                    Snapshot(
                        config = config.await() ?: snapshot.config,
                        plan = plan.await() ?: snapshot.plan,
                        reservations = board.await(),
                        waiting = waiting.await(),
                        inbox = inbox.await(),
                    )
                }
                // Смена или выбранный день поменялись, пока шла загрузка.
                if (generation != session || today != date) return
                loadSeenBookings(fetched.inbox)
                snapshot = fetched
                offline = false
                credentials.cachedBoard = api.json.encodeToString(
                    CachedBoard.serializer(),
                    CachedBoard(current.copy(device = null), date?.toString(), fetched),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (e is BoardHttpError && e.deadSession) {
                    sessionDied()
                } else {
                    offline = true
                    // The error is only surfaced when there is no floor plan to show. Otherwise
                    // the cached board stays on screen, marked offline.
                    if (snapshot.plan.zones.isEmpty()) error = e.message
                }
            }
        }
    }

    internal suspend fun stream() {
        while (true) {
            try {
                val current = shift ?: return
                val venueId = current.venueId ?: return
                val token = api.streamToken(venueId)
                // lastSeq is passed on reconnect, so the stream resumes after the last version
                // already applied.
                api.frames(venueId, token, lastSeq).collect { frame ->
                    when (frame) {
                        is BoardFrame.Invalidate -> {
                            // Frames at or below lastSeq are ignored. A replayed or duplicate
                            // invalidation does not trigger another reload.
                            if (frame.version > lastSeq) {
                                lastSeq = frame.version
                                refresh()
                            }
                        }
                        is BoardFrame.Call ->
                            call = IncomingCall(frame.name, frame.phone, frame.at)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (e is BoardHttpError && e.deadSession) {
                    sessionDied()
                    return
                }
            }
            // Any failure other than a dead session, or a normal end of the stream, reconnects
            // after 2.5 s with a fresh token.
            delay(2500)
        }
    }

    private suspend fun sessionDied() {
        // Several loops can see the dead session at once. Only the first one resets the board.
        if (shift == null) return
        resetBoard()
        credentials.clearShift()
        error = "Смена закончилась — войдите по PIN"
        // This runs while the shift's coroutines may be cancelling. NonCancellable lets the device
        // context still load so the PIN screen can appear. A failure there only clears the
        // context.
        withContext(NonCancellable) {
            try { loadContext() } catch (e: Exception) { context = null }
        }
    }

    // --------------------------------------------------------------- mutations

    internal suspend fun <T> optional(block: suspend () -> T): T? =
        try { block() } catch (e: BoardHttpError) { if (e.status == 404) null else throw e }

    suspend fun findGuests(query: String): List<Guest> {
        if (demo) return listOf(Guest("demo-guest", "Иван Иванов", "+79000000001"))
            .filter { it.label.contains(query, ignoreCase = true) || it.phoneMasked.contains(query) }
        return api.search(checkNotNull(shift).venueId, query)
    }

    /**
     * Создать или изменить бронь; [seatNow] — сразу посадить гостя.
     * Если посадка не удалась, бронь остаётся, а ошибка показывается.
     */
    suspend fun save(old: Reservation?, input: BookingInput, seatNow: Boolean) = mutate { venue ->
        val reservation = if (demo) {
            val id = old?.id ?: UUID.randomUUID().toString()
            Reservation(id, input.zoneId, input.tableIds, firstName = input.firstName, lastName = input.lastName,
                phone = input.phone, partySize = input.partySize, start = input.start,
                durationMin = input.durationMin, status = old?.status ?: "confirmed",
                version = (old?.version ?: 0) + 1, comment = input.comment, occasion = input.occasion,
                source = input.source ?: "")
        } else api.save(venue, old?.id, input)
        if (demo) replace(reservation)
        if (seatNow && reservation.status != "seated") {
            try {
                transitionInternal(venue, reservation, "seated", null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A dead session must still end the shift through guarded. Other seating failures
                // keep the saved booking.
                if (e is BoardHttpError && e.deadSession) throw e
                // Бронь уже создана: сообщаем только о неудачной посадке.
                error = "Бронь создана, посадка не прошла. ${e.message ?: ""}"
            }
        }
    }

    suspend fun transition(reservation: Reservation, to: String, reason: String? = null) =
        mutate { venue -> transitionInternal(venue, reservation, to, reason) }

    private suspend fun transitionInternal(
        venue: String,
        reservation: Reservation,
        to: String,
        reason: String?,
    ) {
        if (demo) {
            replace(reservation.copy(
                status = to,
                version = reservation.version + 1,
                reason = reason,
                seatedAt = if (to == "seated") now.toString() else reservation.seatedAt,
                completedAt = if (to in setOf("completed", "no_show", "cancelled")) now.toString() else null,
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
            replace(item.copy(
                durationMin = ((base.plusSeconds(minutes * 60L).epochSecond - item.plannedStart.epochSecond) / 60).toInt(),
            ))
        } else {
            api.extend(venue, item, now, minutes)
        }
    }

    suspend fun reseat(item: Reservation, tables: List<FloorTable>, swap: Reservation?) = mutate { venue ->
        val tableIds = tables.map { it.id }
        if (demo) {
            // The swap takes the moved booking's old tables before the moved booking gets its new
            // ones.
            if (swap != null) replace(swap.copy(tableIds = item.tableIds))
            replace(item.copy(tableIds = tableIds))
        } else {
            api.reseat(venue, item, tableIds, swap)
        }
    }

    suspend fun addWait(name: String, phone: String?, size: Int, comment: String?, zone: String?) = mutate { venue ->
        val entry = if (demo) {
            WaitEntry(UUID.randomUUID().toString(), name, phone, size, comment, zone, createdAt = now.toString())
        } else api.addWait(venue, name, phone, size, comment, zone)
        snapshot = snapshot.copy(waiting = snapshot.waiting + entry)
    }

    suspend fun leaveWait(entry: WaitEntry) = mutate { venue ->
        if (!demo) api.leaveWait(venue, entry.id)
        snapshot = snapshot.copy(waiting = snapshot.waiting.filter { it.id != entry.id })
    }

    suspend fun seatWait(entry: WaitEntry, tables: List<FloorTable>) = mutate { venue ->
        if (!demo) api.seatWait(venue, entry.id, tables.map { it.id })
        snapshot = snapshot.copy(waiting = snapshot.waiting.filter { it.id != entry.id })
    }

    suspend fun updateGuest(reservation: Reservation, first: String?, last: String?, note: String?) = mutate { venue ->
        if (demo) {
            replace(reservation.copy(firstName = first, lastName = last, note = note))
        } else {
            api.guestProfile(venue, reservation.guestId, first, last, note)
        }
    }

    internal fun replace(item: Reservation) {
        snapshot = snapshot.copy(
            reservations = (snapshot.reservations.filter { it.id != item.id } + item).sortedBy { it.plannedStart },
        )
    }

    /** Мутация доски: проверка смены и режима, при необходимости продление сессии, затем перезагрузка. */
    private suspend fun mutate(block: suspend (String) -> Unit): Boolean = guarded {
        val current = checkNotNull(shift) { "Смена закончилась — войдите по PIN" }
        check(canMutate) { if (archive) "Прошедшая смена — только просмотр" else "Нет связи — только просмотр" }
        // The session is pinged at most every 10 minutes before a mutation, so an expired session
        // fails before the change is sent.
        if (!demo && sessionRefreshed.plusSeconds(600) < now) {
            api.session()
            sessionRefreshed = now
        }
        block(current.venueId)
        // After every mutation the board reloads from the server. In demo mode refresh returns at
        // once and the local edit stands.
        refresh()
    }

    /** Одно действие за раз; ошибка показывается пользователю, результат — удалось ли. */
    private suspend fun guarded(block: suspend () -> Unit): Boolean {
        // A second action while one is running is dropped and returns false. It is not queued.
        if (busy) return false
        busy = true
        error = null
        try {
            block()
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A dead session only triggers a reset when a shift exists. Before login the error is
            // shown as a plain message.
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
