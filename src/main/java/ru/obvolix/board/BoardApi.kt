/*
 * Wraps the board's HTTP API: each public suspend method builds a URL under the configured server,
 * sends JSON through request and send, and decodes the reply into model types. Credentials are
 * shared mutable state: pair stores the device token, login and session store the access token,
 * and send attaches whichever are set as headers on each later call. A failed response becomes a
 * BoardHttpError carrying the status and any problem details the body holds. frames opens a
 * separate long-lived server-sent events stream with a token from streamToken in its query and
 * turns it into a Flow of BoardFrame.
 */
package ru.obvolix.board

import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class BoardApi(internal val credentials: BoardCredentials) {
    /**
     * Lenient decoding: unknown fields are skipped, and values that don't fit a property are
     * coerced to its default. With explicitNulls off, null properties are left out when encoding,
     * and absent nullable fields decode as null.
     */
    val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
    }
    /** The server's address; the system property "board.server" points it elsewhere, such as a stand-in. */
    private val server = (System.getProperty("board.server") ?: "https://board.example/").toHttpUrl()
    internal val media = "application/json".toMediaType()
    /**
     * Every call must finish within 20 seconds in total, including reading the whole body.
     */
    internal val client = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
    /**
     * Shares the connection pool with client but has no overall limit, so a stream can stay open
     * for hours. It fails only when no bytes arrive for 70 seconds.
     */
    private val streamClient = client.newBuilder()
        .callTimeout(0, TimeUnit.SECONDS)
        .readTimeout(70, TimeUnit.SECONDS)
        .build()

    /**
     * addPathSegment percent-encodes each segment, so an id containing "/" stays one segment
     * instead of adding path levels.
     */
    private fun url(vararg segments: String) = server.newBuilder().apply {
        segments.forEach { addPathSegment(it) }
    }

    private fun board(action: String) = url("v1", "board", action)

    private fun venue(id: String, vararg path: String) = url("v1", "cabinet", "venues", id, *path)

    // The call runs on IO and hands its result back on the main thread, where the store writes its
    // Compose state; an unconfined caller goes on there, a confined one on its own dispatcher.
    private suspend fun request(method: String, path: HttpUrl.Builder, body: String? = null): String =
        withContext(Dispatchers.Main.immediate) { send(method, path, body) }

    /**
     * Builds the request from the current credentials at the moment of the call, so a token
     * changed by login or session applies to the next request.
     */
    private suspend fun send(method: String, path: HttpUrl.Builder, body: String?): String =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(path.build())
                .header("Accept", "application/json")
                .header("X-Board-Client", "native")
                .apply {
                    // Each header is sent only when its token is set; before pairing or login the
                    // request carries neither.
                    credentials.device?.let { header("X-Board-Device", it) }
                    credentials.access?.let { header("Authorization", "Bearer $it") }
                }
                .method(method, if (method == "GET") null else (body ?: "{}").toRequestBody(media))
                .build()
            // A GET carries no body, and any other method with no body sends "{}" as JSON. The
            // response is closed by use even when this block throws.
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // A body that isn't a Problem, such as HTML or empty text, is ignored here.
                    // The message then falls back from detail to title to a generic text with the
                    // status code.
                    val problem = runCatching { json.decodeFromString<Problem>(text) }.getOrNull()
                    throw BoardHttpError(
                        response.code,
                        problem?.code,
                        problem?.detail ?: problem?.title ?: "Сервер ответил HTTP ${response.code}",
                    )
                }
                text
            }
        }

    /**
     * Decodes the body into T, so an empty or mismatched body throws a serialization exception
     * rather than BoardHttpError.
     */
    private suspend inline fun <reified T> get(path: HttpUrl.Builder): T =
        json.decodeFromString(request("GET", path))

    /**
     * With no payload it posts an empty JSON object.
     */
    private suspend inline fun <reified T> post(
        path: HttpUrl.Builder,
        payload: JsonObject = buildJsonObject { },
    ): T = json.decodeFromString(request("POST", path, json.encodeToString(payload)))

    suspend fun pair(code: String) {
        val result: PairResult = post(
            board("pair"),
            buildJsonObject {
                put("code", code)
            },
        )
        // The device token is stored before clearShift runs, and neither runs if the post fails.
        credentials.device = result.deviceToken
        credentials.clearShift()
    }

    suspend fun context(): BoardContext = get(board("context"))

    suspend fun login(staff: String, pin: String): Shift {
        val shift: Shift = post(
            board("login"),
            buildJsonObject {
                put("staffId", staff)
                put("pin", pin)
            },
        )
        // Throws IllegalStateException if the reply has no access token; credentials.access is
        // then left unchanged.
        credentials.access = checkNotNull(shift.access)
        return shift
    }

    suspend fun session(): Shift {
        val shift: Shift = get(board("session"))
        // A reply without an access token keeps the token already stored rather than clearing it.
        shift.access?.let { credentials.access = it }
        return shift
    }

    /**
     * Only notifies the server; nothing in credentials is changed here.
     */
    suspend fun logout() {
        request("POST", board("logout"))
    }

    suspend fun plan(id: String): FloorPlan = get(venue(id, "floor-plan"))

    suspend fun config(id: String): BookingConfig = get(venue(id, "booking-config"))

    /**
     * Instant.toString gives ISO-8601 UTC text, such as 2024-01-01T18:00:00Z, for both bounds. A
     * reply without a list yields an empty list.
     */
    suspend fun reservations(id: String, from: Instant, to: Instant): List<Reservation> =
        get<Reservations>(
            venue(id, "reservations")
                .addQueryParameter("from", from.toString())
                .addQueryParameter("to", to.toString()),
        ).reservations.orEmpty()

    suspend fun inbox(id: String): List<Reservation> =
        get<Reservations>(venue(id, "booking-inbox")).reservations.orEmpty()

    suspend fun waitlist(id: String): List<WaitEntry> =
        get<Waitlist>(venue(id, "waitlist")).entries.orEmpty()

    suspend fun stFloor(id: String): StFloor = get(venue(id, "st", "floor"))

    suspend fun search(id: String, query: String): List<Guest> =
        get<Guests>(venue(id, "guest-search").addQueryParameter("q", query)).candidates.orEmpty()

    suspend fun save(venueId: String, id: String?, input: BookingInput): Reservation {
        // No id means a new reservation, created by POST to the collection. An id updates that
        // reservation with PUT.
        val path = if (id == null) venue(venueId, "reservations") else venue(venueId, "reservations", id)
        val method = if (id == null) "POST" else "PUT"
        return json.decodeFromString(request(method, path, json.encodeToString(input)))
    }

    /**
     * Sends the reservation's version as expectedVersion and returns the reservation as the server
     * sends it back.
     */
    suspend fun transition(id: String, reservation: Reservation, next: String, reason: String?): Reservation {
        val response: Reservation = post(
            venue(id, "reservations", reservation.id, "transition"),
            buildJsonObject {
                put("to", next)
                put("expectedVersion", reservation.version)
                // The reason key is left out entirely when reason is null.
                reason?.let { put("reason", it) }
            },
        )
        return response
    }

    /**
     * targets must not be empty: the zone is taken from the first table, and first() throws on an
     * empty list. The swap fields are null when swap is null.
     */
    suspend fun reseat(id: String, reservation: Reservation, targets: List<FloorTable>, swap: Reservation?) {
        request(
            "POST",
            venue(id, "reservations", reservation.id, "reseat"),
            json.encodeToString(
                Reseat(
                    tableIds = targets.map(FloorTable::id),
                    zoneId = targets.first().zoneId,
                    expectedVersion = reservation.version,
                    swapWithId = swap?.id,
                    swapExpectedVersion = swap?.version,
                ),
            ),
        )
    }

    suspend fun extend(id: String, reservation: Reservation, now: Instant, minutes: Int) {
        // The new end is counted from whichever is later, now or the planned end. For example,
        // with a 19:00 planned start, a 21:00 planned end, now at 21:10 and 30 minutes, the end
        // becomes 21:40.
        val from = maxOf(now, reservation.plannedEnd).plusSeconds(minutes * 60L)
        // The duration spans planned start to new end in whole minutes, leftover seconds dropped:
        // 19:00 to 21:40 gives 160. Other fields are resent as they are.
        save(id, reservation.id, reservation.input().copy(durationMin = ((from.epochSecond - reservation.plannedStart.epochSecond) / 60).toInt()))
    }

    suspend fun addWait(
        venueId: String,
        name: String,
        phone: String?,
        size: Int,
        comment: String?,
        zone: String?,
    ): WaitEntry = post(
        venue(venueId, "waitlist"),
        buildJsonObject {
            put("name", name)
            // A null phone, comment or zone is sent as an explicit JSON null here, since
            // buildJsonObject does not apply explicitNulls.
            put("phone", phone)
            put("partySize", size)
            put("comment", comment)
            put("zoneId", zone)
        },
    )

    suspend fun leaveWait(venueId: String, id: String) {
        request("POST", venue(venueId, "waitlist", id, "leave"))
    }

    /**
     * tables must not be empty, because the zone comes from the first table. seatNow is always
     * true here.
     */
    suspend fun seatWait(venueId: String, id: String, tables: List<FloorTable>, duration: Int) {
        request(
            "POST",
            venue(venueId, "waitlist", id, "seat"),
            json.encodeToString(
                SeatWait(
                    zoneId = tables.first().zoneId,
                    tableIds = tables.map(FloorTable::id),
                    durationMin = duration,
                    seatNow = true,
                ),
            ),
        )
    }

    /**
     * Each null name or note field is sent as an explicit JSON null instead of being left out.
     */
    suspend fun guestProfile(venueId: String, id: String, first: String?, last: String?, note: String?) {
        request(
            "PUT",
            venue(venueId, "guests", id, "booking-profile"),
            json.encodeToString(
                buildJsonObject {
                    put("firstName", first)
                    put("lastName", last)
                    put("note", note)
                },
            ),
        )
    }

    suspend fun streamToken(venueId: String): String =
        post<StreamToken>(venue(venueId, "board", "stream-token")).token

    /**
     * Cold flow: every collection opens its own stream connection. The stream request is built
     * directly, so it carries no device or bearer header, only the token query parameter.
     */
    fun frames(venueId: String, token: String, lastSeq: Int): Flow<BoardFrame> = callbackFlow {
        val url = venue(venueId, "board", "stream")
            .addQueryParameter("access", token)
            .apply {
                // A positive lastSeq is passed so the stream can resume after that sequence
                // number; zero or less requests no resume point.
                if (lastSeq > 0) addQueryParameter("lastSeq", lastSeq.toString())
            }
            .build()
        val call = streamClient.newCall(
            Request.Builder().url(url).header("Accept", "text/event-stream").build(),
        )
        call.enqueue(object : Callback {
            // Network failures end the flow with the IOException, which the collector sees as an
            // error.
            override fun onFailure(call: Call, e: IOException) {
                close(e)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        // Thrown inside the try, so it reaches the collector through close(e)
                        // rather than escaping OkHttp's callback thread.
                        if (!it.isSuccessful) {
                            throw BoardHttpError(it.code, null, "Канал обновлений недоступен")
                        }
                        val source = it.body?.source() ?: return
                        var name = "message"
                        val data = mutableListOf<String>()
                        // Server-sent events: a blank line ends the current frame.
                        while (true) {
                            // Reads are blocking on OkHttp's callback thread. A null line means
                            // the server ended the stream, which ends the flow normally.
                            val line = source.readUtf8Line() ?: break
                            when {
                                line.isEmpty() -> {
                                    val payload = data.joinToString("\n")
                                    // seq is read only when the payload is a JSON object with an
                                    // integer seq field; anything else gives null without failing
                                    // the frame.
                                    val seq = runCatching {
                                        json.parseToJsonElement(payload).jsonObject["seq"]?.jsonPrimitive?.intOrNull
                                    }.getOrNull()
                                    // trySend does not suspend the reading thread. A blank line
                                    // with no preceding data still emits a frame with an empty
                                    // payload.
                                    trySend(BoardFrame(name, payload, seq))
                                    data.clear()
                                    // The event name resets per frame, so a frame without an event
                                    // line is named "message".
                                    name = "message"
                                }
                                line.startsWith("event:") -> name = line.substringAfter(':').trim()
                                // Multiple data lines in one frame are joined with newlines at
                                // dispatch. Lines of other kinds, such as comments starting with
                                // ":", are ignored.
                                line.startsWith("data:") -> data += line.substringAfter(':').trimStart()
                            }
                        }
                    }
                    close()
                } catch (e: Exception) {
                    close(e)
                }
            }
        })
        // When the collector stops, cancelling the call makes the blocking read throw, which ends
        // the reading loop.
        awaitClose { call.cancel() }
    }
}

/**
 * Rebuilds a BookingInput from a reservation's current fields for resaving; missing tableIds
 * become an empty list, and the version goes along as expectedVersion.
 */
fun Reservation.input() = BookingInput(zoneId, tableIds.orEmpty(), partySize, start, durationMin, comment, occasion, expectedVersion = version)
