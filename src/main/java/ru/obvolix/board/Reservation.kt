/*
 * Models a serializable table booking and, from its ISO-8601 string timestamps, derives the window
 * it holds a table, its status at a given moment, lateness, display texts and allowed status
 * moves. plannedStart feeds plannedEnd, holdStart and the actual-time fallbacks, so an unparsable
 * start makes them all throw.
 */
package ru.obvolix.board

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class Reservation(
    val id: String,
    val zoneId: String = "",
    val tableIds: List<String>? = emptyList(),
    val guestId: String = "",
    val guestName: String? = null,
    val guestLastName: String? = null,
    val guestPhone: String? = null,
    val guestNote: String? = null,
    val guestTags: List<String>? = null,
    val partySize: Int = 0,
    val start: String,
    val durationMin: Int = 0,
    val status: String = "confirmed",
    val version: Int = 0,
    val comment: String = "",
    val occasion: String = "",
    val cancelReason: String? = null,
    val source: String = "",
    val seatedAt: String? = null,
    val closedAt: String? = null,
    val createdAt: String? = null,
) {
    /**
     * Joins the non-blank first and last names, falling back to the default guest label when
     * neither remains.
     */
    val name: String get() =
        listOfNotNull(guestName, guestLastName).filter { it.isNotBlank() }
            .joinToString(" ").ifBlank { "Гость" }

    val active: Boolean get() = status in setOf("requested", "confirmed", "seated")
    val plannedStart: Instant get() = Instant.parse(start)
    val plannedEnd: Instant get() = plannedStart.plusSeconds(durationMin * 60L)
    val actualStart: Instant get() = seatedAt?.let(Instant::parse) ?: plannedStart
    val actualEnd: Instant get() = closedAt?.let(Instant::parse) ?: plannedEnd
    /**
     * A guest seated 10 minutes early holds the table from seating, not from the planned start.
     */
    val holdStart: Instant get() = minOf(plannedStart, actualStart)

    /**
     * Half-open window: a booking ending at 20:00 no longer holds the table at 20:00, so the next
     * one can start then.
     */
    fun heldAt(time: Instant): Boolean = time >= holdStart && time < actualEnd

    /** Статус брони на заданный момент времени. */
    fun statusAt(time: Instant): String {
        // From closing time onward, the stored final status applies unchanged.
        if (closedAt != null && time >= actualEnd) return status
        val explicitSeatedAt = seatedAt?.let(Instant::parse)
        // Без явного времени посадки для севших и ушедших гостей берём плановое начало.
        val effectiveSeatedAt = explicitSeatedAt ?: if (status == "seated" || status == "completed") {
            plannedStart
        } else null
        // Before seating, every status except requested, including cancelled or no_show, reports
        // confirmed.
        if (effectiveSeatedAt != null && time >= effectiveSeatedAt) return "seated"
        return if (status == "requested") "requested" else "confirmed"
    }

    /**
     * Only unseated bookings count, once more than 15 minutes have passed since the planned start.
     */
    fun isLate(now: Instant): Boolean =
        status in setOf("requested", "confirmed") && now > plannedStart.plusSeconds(15 * 60L)

    val statusTitle: String get() = when (status) {
        "requested" -> "Заявка"
        "confirmed" -> "Подтверждена"
        "seated" -> "За столом"
        "completed" -> "Ушли"
        "no_show" -> "Не пришёл"
        "cancelled" -> "Отменена"
        else -> "Подтверждена"
    }

    /**
     * Pairs of target status and button label; completed, cancelled and unknown statuses offer no
     * actions.
     */
    val actions: List<Pair<String, String>> get() = when (status) {
        "requested" -> listOf("confirmed" to "Подтвердить", "seated" to "Посадить", "no_show" to "Не пришёл", "cancelled" to "Отменить")
        "confirmed" -> listOf("seated" to "Посадить", "no_show" to "Не пришёл", "cancelled" to "Отменить")
        "seated" -> listOf("completed" to "Завершить")
        "no_show" -> listOf("seated" to "Всё-таки пришёл")
        else -> emptyList()
    }
}
