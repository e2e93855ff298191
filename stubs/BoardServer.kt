// Stand-in for the booking server the board app talks to (NOT the real server): an in-memory fake
// on the JDK HttpServer for tests and manual runs. State is loaded from stubs/venue.json at start
// and every answer is computed from that in-memory state; nothing is persisted.
@file:JvmName("BoardServerMain")

package ru.obvolix.board

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Clock
import java.time.DateTimeException
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Fake booking server. [port] 0 binds any free port; [dataPath] is the venue file; [pingMillis] is
 * the stream keep-alive interval; [clock] drives "now" (seed times are relative to it at start).
 * The constructor starts the server; [stop] shuts it down.
 */
class BoardServer(
    port: Int = 0,
    dataPath: String = "stubs/venue.json",
    private val pingMillis: Long = 15_000,
    private val clock: Clock = Clock.systemUTC(),
    /** Replaces the data file's venue time, so tests can keep "now" away from the day boundary. */
    private val venueTime: VenueTime? = null,
) {
    @Serializable private class VenueFile(
        val venueId: String, val deviceName: String, val pairingCode: String,
        val zones: List<Zone> = emptyList(), val tables: List<FloorTable> = emptyList(),
        val staff: List<StaffSeed> = emptyList(), val guests: List<GuestSeed> = emptyList(),
        val bookings: List<BookingSeed> = emptyList(), val staffCalls: List<StItem> = emptyList(),
        val bookingConfig: BookingConfig = BookingConfig(),
    )
    @Serializable private class StaffSeed(val staffId: String, val displayName: String, val role: String = "hostess", val pin: String)
    @Serializable private class GuestSeed(val guestId: String, val label: String, val phone: String = "", val note: String? = null, val tags: List<String>? = null)
    @Serializable private class BookingSeed(
        val id: String, val startInMin: Long, val durationMin: Int = 120, val status: String = "confirmed",
        val tableIds: List<String> = emptyList(), val zoneId: String? = null, val guestId: String = "",
        val partySize: Int = 2, val comment: String = "", val occasion: String = "", val source: String = "staff",
        val createdInMin: Long? = null, val seatedInMin: Long? = null,
    )
    @Serializable private class PairBody(val code: String = "")
    @Serializable private class LoginBody(val staffId: String = "", val pin: String = "")
    @Serializable private class TransitionBody(val to: String, val expectedVersion: Int? = null, val reason: String? = null)
    @Serializable private class WaitBody(val name: String = "", val phone: String? = null, val partySize: Int = 1, val comment: String? = null, val zoneId: String? = null)
    @Serializable private class ProfileBody(val firstName: String = "", val lastName: String = "", val note: String? = null)
    @Serializable private class StCallBody(val tableId: String, val title: String, val kind: String = "call")

    private class Fail(val status: Int, val problem: Problem) : RuntimeException(problem.detail)

    private inner class Stream(val ex: HttpExchange) {
        val done = CountDownLatch(1)
        fun send(event: String, data: String): Boolean = synchronized(this) {
            if (done.count == 0L) return false
            try { ex.responseBody.run { write("event: $event\ndata: $data\n\n".toByteArray()); flush() }; true }
            catch (e: IOException) { done.countDown(); false }
        }
        fun close() = synchronized(this) { done.countDown(); runCatching { ex.close() } }
    }

    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
    private val lock = Any()
    private val data: VenueFile = json.decodeFromString(File(dataPath).readText())
    private val startedAt: Instant = clock.instant().truncatedTo(ChronoUnit.MINUTES)

    val venueId: String get() = data.venueId
    val deviceName: String get() = data.deviceName
    /** The code that POST v1/board/pair accepts; tests may change it. */
    @Volatile var pairingCode: String = data.pairingCode
    /** staffId → PIN, as read from the data file. */
    val staffPins: Map<String, String> = data.staff.associate { it.staffId to it.pin }

    private val devices = mutableSetOf<String>()
    private val sessions = mutableMapOf<String, Shift>()
    private val streamTokens = mutableMapOf<String, String>() // stream token → session access token
    private val guests = LinkedHashMap<String, Guest>()
    private val bookings = LinkedHashMap<String, Reservation>()
    private val waits = LinkedHashMap<String, WaitEntry>()
    private val stItems = mutableListOf<StItem>()
    private val streams = CopyOnWriteArrayList<Stream>()
    private val counters = mutableMapOf<String, Int>()
    private var seqValue = 0

    private val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "board-stub").apply { isDaemon = true } }
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    @Volatile private var started = false

    /** Base URL with a trailing slash, e.g. http://127.0.0.1:8787/. */
    val url: String get() = "http://127.0.0.1:${http.address.port}/"
    val port: Int get() = http.address.port
    /** The current global change sequence number. */
    val seq: Int get() = synchronized(lock) { seqValue }
    /** How many event streams are open right now. */
    val openStreams: Int get() = streams.size

    init {
        data.guests.forEach { guests[it.guestId] = Guest(it.guestId, it.label, it.phone, it.note, it.tags) }
        data.bookings.forEach { b ->
            val g = guests[b.guestId]
            val start = startedAt.plus(b.startInMin, ChronoUnit.MINUTES)
            bookings[b.id] = Reservation(
                id = b.id, zoneId = b.zoneId ?: zoneOf(b.tableIds), tableIds = b.tableIds, guestId = b.guestId,
                guestName = g?.label?.substringBefore(' '), guestLastName = g?.label?.substringAfter(' ', "")?.ifBlank { null },
                guestPhone = g?.phoneMasked?.ifBlank { null }, guestNote = g?.note, guestTags = g?.tags,
                partySize = b.partySize, start = start.toString(), durationMin = b.durationMin, status = b.status,
                version = 1, comment = b.comment, occasion = b.occasion, source = b.source,
                seatedAt = (b.seatedInMin?.let { startedAt.plus(it, ChronoUnit.MINUTES) }
                    ?: start.takeIf { b.status in setOf("seated", "completed") })?.toString(),
                closedAt = start.plus(b.durationMin.toLong(), ChronoUnit.MINUTES).toString()
                    .takeIf { b.status in setOf("completed", "no_show", "cancelled") },
                createdAt = startedAt.plus(b.createdInMin ?: -1440, ChronoUnit.MINUTES).toString(),
            )
        }
        data.staffCalls.forEach { stItems += if (it.createdAt.isBlank()) it.copy(createdAt = startedAt.minusSeconds(300).toString()) else it }
        http.executor = executor
        http.createContext("/") { handle(it) }
        start()
    }

    /** Starts serving; the constructor already calls it, so calling it again does nothing. */
    fun start(): BoardServer = apply { synchronized(lock) { if (!started) { http.start(); started = true } } }

    fun stop() { closeStreams(); http.stop(0); executor.shutdownNow() }

    /** Ends every shift: the next cabinet or session call answers 401 board.no_session. */
    fun endSessions() = synchronized(lock) { sessions.clear(); streamTokens.clear() }

    /** Ends every open event stream (the client sees the stream finish and must reconnect). */
    fun closeStreams() { streams.toList().forEach { it.close() }; streams.clear() }

    /** Jumps the sequence by two and announces it, so clients see a gap. */
    fun skipSeq() = synchronized(lock) { seqValue += 1; changed() }

    fun reservations(): List<Reservation> = synchronized(lock) { bookings.values.toList() }
    fun waitlist(): List<WaitEntry> = synchronized(lock) { waits.values.toList() }
    fun guests(): List<Guest> = synchronized(lock) { guests.values.toList() }
    fun staffCalls(): List<StItem> = synchronized(lock) { stItems.toList() }

    /** Sends call.incoming (no seq) to every open stream. */
    fun ringCall(call: IncomingCall) = broadcast("call.incoming", json.encodeToString(CallEnvelope(call)))

    /** Adds an open staff call / request at [tableId] and announces the change. */
    fun raiseStaffCall(tableId: String, title: String, kind: String = "call"): StItem = synchronized(lock) {
        val table = data.tables.find { it.id == tableId } ?: fail(404, "table.not_found", "Стол $tableId не найден")
        val item = StItem(kind = kind, id = (stItems.maxOfOrNull { it.id } ?: 0) + 1, slpTableId = tableId,
            table = table.label, title = title, status = "new", zone = zoneName(table.zoneId),
            createdAt = now().toString())
        stItems += item
        changed()
        item
    }

    // ---- plumbing ----

    private fun now(): Instant = clock.instant().truncatedTo(ChronoUnit.SECONDS)
    private fun newId(prefix: String) = "$prefix-${counters.merge(prefix, 1, Int::plus)}"
    private fun zoneOf(tableIds: List<String>) = data.tables.find { it.id == tableIds.firstOrNull() }?.zoneId ?: ""
    private fun zoneName(id: String) = data.zones.find { it.id == id }?.name
    private fun digits(s: String?) = s.orEmpty().filter(Char::isDigit)
    /** Search shows a phone with all but its first 4 and last 2 digits hidden: +79161234567 as +7916*****67. */
    private fun masked(phone: String) = phone.take(5) + phone.drop(5).dropLast(2).replace(Regex("\\d"), "*") + phone.takeLast(2)

    private fun fail(status: Int, code: String, detail: String): Nothing = throw Fail(status, Problem(code,
        mapOf(400 to "Bad Request", 401 to "Unauthorized", 403 to "Forbidden", 404 to "Not Found", 409 to "Conflict")[status], detail))

    /** Must be called with [lock] held: bumps the sequence and tells every stream. */
    private fun changed() = broadcast("board.changed", """{"seq":${++seqValue}}""")

    private fun broadcast(event: String, payload: String) = streams.forEach { if (!it.send(event, payload)) streams.remove(it) }

    private inline fun <reified T> HttpExchange.read(): T =
        json.decodeFromString(requestBody.readBytes().decodeToString().ifBlank { "{}" })

    private inline fun <reified T> enc(value: T): String = json.encodeToString(value)

    private fun send(ex: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun device(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("X-Board-Device") !in devices) fail(401, "board.no_device", "Устройство не привязано")
    }

    private fun access(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
    private fun session(ex: HttpExchange): Shift = sessions[access(ex)] ?: fail(401, "board.no_session", "Смена закончилась")

    private fun handle(ex: HttpExchange) {
        try {
            val parts = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
            val body: String? = when {
                parts.size >= 4 && parts.take(3) == listOf("v1", "cabinet", "venues") ->
                    venue(ex, parts[3], parts.drop(4))
                else -> root(ex, "${ex.requestMethod} ${parts.joinToString("/")}")
            }
            if (body != null) send(ex, 200, body)
        } catch (f: Fail) {
            runCatching { send(ex, f.status, enc(f.problem)) }
        } catch (e: Exception) { // bad JSON (SerializationException is an IllegalArgumentException) or a bad date: 400
            val bad = e is IllegalArgumentException || e is DateTimeException
            runCatching { send(ex, if (bad) 400 else 500, enc(Problem(if (bad) "bad_request" else "internal", null, e.message ?: e.toString()))) }
        } finally {
            ex.close()
        }
    }

    private fun root(ex: HttpExchange, route: String): String = when (route) {
        "POST v1/board/pair" -> {
            val code = ex.read<PairBody>().code
            synchronized(lock) {
                if (code.trim() != pairingCode) fail(400, "board.bad_code", "Неверный код привязки")
                enc(PairResult(UUID.randomUUID().toString().also { devices += it }))
            }
        }
        "GET v1/board/context" -> synchronized(lock) {
            device(ex)
            enc(BoardContext(data.deviceName, data.venueId, data.staff.map { Staff(it.staffId, it.displayName) }))
        }
        "POST v1/board/login" -> {
            val body = ex.read<LoginBody>()
            synchronized(lock) {
                device(ex)
                val staff = data.staff.find { it.staffId == body.staffId }
                if (staff == null || staff.pin != body.pin) fail(403, "board.bad_pin", "Неверный PIN")
                val shift = Shift(staff.staffId, staff.displayName, staff.role, data.venueId, UUID.randomUUID().toString())
                sessions[shift.access!!] = shift
                enc(shift)
            }
        }
        "GET v1/board/session" -> synchronized(lock) { enc(session(ex)) }
        "POST v1/board/logout" -> synchronized(lock) {
            val access = access(ex)
            sessions.remove(access)
            streamTokens.values.removeAll { it == access }
            "{}"
        }
        "POST stub/call" -> { ringCall(ex.read<IncomingCall>()); "{}" }
        "POST stub/st-call" -> ex.read<StCallBody>().let { enc(raiseStaffCall(it.tableId, it.title, it.kind)) }
        else -> fail(404, "not_found", "Нет такого метода: $route")
    }

    private fun venue(ex: HttpExchange, id: String, rest: List<String>): String? {
        val m = ex.requestMethod
        val q = query(ex)
        val shape = rest.mapIndexed { i, s -> if (i == 1 && rest[0] in setOf("reservations", "waitlist", "guests")) "*" else s }
        val route = "$m ${shape.joinToString("/")}"
        if (route == "GET board/stream") {
            if (id != data.venueId) fail(404, "venue.not_found", "Заведение не найдено")
            return stream(ex, q)
        }
        val input = if (m == "GET") "" else ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }
        val key = rest.getOrNull(1).orEmpty()
        return synchronized(lock) {
            val shift = session(ex)
            if (id != data.venueId) fail(404, "venue.not_found", "Заведение не найдено")
            when (route) {
                "GET floor-plan" -> enc(FloorPlan(data.zones, data.tables))
                "GET booking-config" -> enc(data.bookingConfig.copy(venueTime = venueTime ?: data.bookingConfig.venueTime))
                "GET reservations" -> {
                    val from = q["from"]?.let(Instant::parse) ?: Instant.MIN
                    val to = q["to"]?.let(Instant::parse) ?: Instant.MAX
                    enc(Reservations(bookings.values.filter { Instant.parse(it.start).let { s -> s >= from && s < to } }))
                }
                "POST reservations" -> enc(create(json.decodeFromString(input)))
                "PUT reservations/*" -> enc(update(key, json.decodeFromString(input)))
                "POST reservations/*/transition" -> enc(transition(key, json.decodeFromString(input)))
                "POST reservations/*/reseat" -> { reseat(key, json.decodeFromString(input)); "{}" }
                "GET booking-inbox" -> enc(Reservations(bookings.values.filter { it.source == "app" }))
                "GET waitlist" -> enc(Waitlist(waits.values.filter { it.status == "waiting" }))
                "POST waitlist" -> enc(addWait(json.decodeFromString(input)))
                "POST waitlist/*/leave" -> { waiting(key); waits[key] = waits.getValue(key).copy(status = "left"); changed(); "{}" }
                "POST waitlist/*/seat" -> { seatWait(key, json.decodeFromString(input)); "{}" }
                "GET st/floor" -> enc(StFloor(true, stItems.filter { it.status !in CLOSED_ST }, stItems.toList()))
                "GET guest-search" -> {
                    val text = q["q"].orEmpty().trim().lowercase()
                    enc(Guests(guests.values.filter {
                        text in it.label.lowercase() || text in it.phoneMasked.lowercase() ||
                            (digits(text).length >= 3 && digits(text) in digits(it.phoneMasked))
                    }.map { it.copy(phoneMasked = masked(it.phoneMasked)) }))
                }
                "PUT guests/*/booking-profile" -> { profile(key, json.decodeFromString(input)); "{}" }
                "POST board/stream-token" -> UUID.randomUUID().toString().let { streamTokens[it] = shift.access!!; enc(StreamToken(it)) }
                else -> fail(404, "not_found", "Нет такого метода: $route")
            }
        }
    }

    // ---- mutations (called with lock held) ----

    private fun booking(id: String) = bookings[id] ?: fail(404, "reservation.not_found", "Бронь не найдена")

    private fun checkVersion(r: Reservation, expected: Int?) {
        if (expected != null && expected != r.version) fail(409, "reservation.stale", "Бронь уже изменили — обновите доску")
    }

    private fun checkTables(ids: List<String>) =
        ids.forEach { t -> if (data.tables.none { it.id == t }) fail(400, "reservation.bad_table", "Стол $t не найден") }

    /** Stores [r] and announces the change. */
    private fun save(r: Reservation): Reservation = r.also { bookings[it.id] = it; changed() }

    /** The guest with that phone, or a new guest made from the names when the phone is not blank. */
    private fun guestFor(phone: String?, first: String?, last: String?): Guest? {
        if (phone.isNullOrBlank()) return null
        guests.values.find { digits(it.phoneMasked) == digits(phone) }?.let { return it }
        val label = listOfNotNull(first, last).filter { it.isNotBlank() }.joinToString(" ").ifBlank { phone }
        return Guest(newId("g"), label, phone).also { guests[it.guestId] = it }
    }

    private fun create(input: BookingInput): Reservation {
        checkTables(input.tableIds)
        Instant.parse(input.start)
        val guest = input.guestId?.let(guests::get) ?: guestFor(input.phone, input.firstName, input.lastName)
        val r = Reservation(
            id = newId("r"), zoneId = input.zoneId.ifBlank { zoneOf(input.tableIds) }, tableIds = input.tableIds,
            guestId = guest?.guestId ?: "", guestName = input.firstName, guestLastName = input.lastName,
            guestPhone = input.phone ?: guest?.phoneMasked, guestNote = guest?.note, guestTags = guest?.tags, partySize = input.partySize,
            start = input.start, durationMin = input.durationMin, status = "confirmed", version = 1,
            comment = input.comment, occasion = input.occasion, source = input.source ?: "staff",
            createdAt = now().toString(),
        )
        return save(r)
    }

    private fun update(id: String, input: BookingInput): Reservation {
        val old = booking(id)
        checkVersion(old, input.expectedVersion)
        checkTables(input.tableIds)
        Instant.parse(input.start)
        val guest = input.guestId?.let(guests::get) ?: if (input.phone != null && digits(input.phone) != digits(old.guestPhone)) {
            guestFor(input.phone, input.firstName ?: old.guestName, input.lastName ?: old.guestLastName)
        } else null
        val r = old.copy(
            zoneId = input.zoneId.ifBlank { zoneOf(input.tableIds) }, tableIds = input.tableIds,
            partySize = input.partySize, start = input.start, durationMin = input.durationMin,
            comment = input.comment, occasion = input.occasion,
            guestName = input.firstName ?: old.guestName, guestLastName = input.lastName ?: old.guestLastName,
            guestPhone = input.phone ?: guest?.phoneMasked ?: old.guestPhone, guestId = guest?.guestId ?: old.guestId,
            guestNote = guest?.note ?: old.guestNote, version = old.version + 1,
        )
        return save(r)
    }

    private fun transition(id: String, body: TransitionBody): Reservation {
        val old = booking(id)
        checkVersion(old, body.expectedVersion)
        if (body.to !in STATUSES) fail(400, "reservation.bad_status", "Неизвестный статус ${body.to}")
        val at = now().toString()
        return save(old.copy(
            status = body.to, version = old.version + 1,
            seatedAt = if (body.to == "seated") at else old.seatedAt,
            closedAt = when (body.to) { "completed", "no_show", "cancelled" -> at; else -> null },
            cancelReason = if (body.to == "cancelled") body.reason else old.cancelReason,
        ))
    }

    /** Moves the booking; with swapWithId the other booking takes the moved one's old tables and zone. */
    private fun reseat(id: String, body: Reseat) {
        val moved = booking(id)
        checkVersion(moved, body.expectedVersion)
        val swap = body.swapWithId?.let(::booking)
        if (swap != null) checkVersion(swap, body.swapExpectedVersion)
        val tables = body.tableIds.ifEmpty { fail(400, "reservation.bad_table", "Не выбраны столы") }
        checkTables(tables)
        val zone = body.zoneId.ifBlank { zoneOf(tables) }
        bookings[id] = moved.copy(tableIds = tables, zoneId = zone, version = moved.version + 1)
        if (swap != null) bookings[swap.id] = swap.copy(tableIds = moved.tableIds, zoneId = moved.zoneId, version = swap.version + 1)
        changed()
    }

    private fun addWait(body: WaitBody): WaitEntry {
        if (body.name.isBlank()) fail(400, "waitlist.bad_name", "Укажите имя гостя")
        if (body.partySize < 1) fail(400, "waitlist.bad_size", "Укажите число гостей")
        val entry = WaitEntry(newId("w"), body.name.trim(), body.phone?.ifBlank { null }, body.partySize,
            body.comment, body.zoneId?.ifBlank { null }, "waiting", now().toString())
        waits[entry.id] = entry
        changed()
        return entry
    }

    private fun waiting(id: String): WaitEntry {
        val entry = waits[id] ?: fail(404, "waitlist.not_found", "Гость не найден в листе ожидания")
        if (entry.status != "waiting") fail(409, "waitlist.not_waiting", "Гость уже не в листе ожидания")
        return entry
    }

    /** Seats a waiting guest now: a new seated walk-in booking at the given tables. */
    private fun seatWait(id: String, body: SeatWait) {
        val entry = waiting(id)
        val tables = body.tableIds.ifEmpty { fail(400, "reservation.bad_table", "Не выбраны столы") }
        checkTables(tables)
        val guest = guestFor(entry.phone, entry.name, null)
        val at = now().toString()
        val r = Reservation(
            id = newId("r"), zoneId = body.zoneId.ifBlank { zoneOf(tables) }, tableIds = tables,
            guestId = guest?.guestId ?: "", guestName = entry.name, guestPhone = entry.phone, guestNote = guest?.note,
            partySize = entry.partySize, start = at, durationMin = body.durationMin.takeIf { it > 0 } ?: data.bookingConfig.turnTimeMin,
            status = "seated", version = 1, comment = entry.comment.orEmpty(), source = "walk_in", seatedAt = at, createdAt = at,
        )
        waits[id] = entry.copy(status = "seated")
        save(r)
    }

    private fun profile(id: String, body: ProfileBody) {
        val guest = guests[id] ?: fail(404, "guest.not_found", "Гость не найден")
        val label = listOf(body.firstName, body.lastName).filter { it.isNotBlank() }.joinToString(" ").ifBlank { guest.label }
        guests[id] = guest.copy(label = label, note = body.note)
        bookings.values.filter { it.guestId == id }.forEach {
            bookings[it.id] = it.copy(guestName = body.firstName, guestLastName = body.lastName, guestNote = body.note, version = it.version + 1)
        }
        changed()
    }

    private fun stream(ex: HttpExchange, q: Map<String, String>): String? {
        val s = Stream(ex)
        synchronized(lock) {
            val access = streamTokens[q["access"]]
            if (access == null || access !in sessions) fail(401, "board.bad_stream_token", "Канал обновлений недоступен")
            ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
            ex.responseHeaders.set("Cache-Control", "no-cache")
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.flush()
            streams += s
            // A client that is behind is told the current sequence straight away.
            val last = q["lastSeq"]?.toIntOrNull()
            if (last != null && last < seqValue) s.send("board.changed", """{"seq":$seqValue}""")
        }
        while (!s.done.await(pingMillis, TimeUnit.MILLISECONDS)) if (!s.send("ping", "{}")) break
        streams.remove(s)
        return null
    }

    private companion object {
        val STATUSES = setOf("requested", "confirmed", "seated", "completed", "no_show", "cancelled")
        val CLOSED_ST = setOf("done", "completed", "cancelled", "expired", "served", "manual", "rejected")
    }
}

/** Runs the stand-in alone: args[0] = port (default 8787), args[1] = venue file (default stubs/venue.json). */
fun main(args: Array<String>) {
    val server = BoardServer(args.getOrNull(0)?.toIntOrNull() ?: 8787, args.getOrNull(1) ?: "stubs/venue.json")
    println("Board stub server (not the real server): ${server.url}  venue=${server.venueId} code=${server.pairingCode}")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    CountDownLatch(1).await()
}
