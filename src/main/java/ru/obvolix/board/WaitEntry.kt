package ru.obvolix.board

import java.time.Instant
import kotlinx.serialization.Serializable

/** A guest in the waiting list; zoneId null means any zone. */
@Serializable
data class WaitEntry(
    val id: String,
    val name: String,
    val phone: String? = null,
    val partySize: Int = 1,
    val comment: String? = null,
    val zoneId: String? = null,
    val status: String = "waiting",
    val createdAt: String,
) {
    /**
     * Parsed on each read: createdAt must be an ISO-8601 instant, else this throws.
     */
    val addedAt: Instant get() = Instant.parse(createdAt)
}
