/*
 * Serializable record of a staff member's role at one venue.
 */
package ru.obvolix.board

import kotlinx.serialization.Serializable

/**
 * Input may omit access; it then decodes as null.
 */
@Serializable
data class Shift(
    val staffId: String,
    val displayName: String,
    val role: String,
    val venueId: String,
    val access: String? = null,
)
