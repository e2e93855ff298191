/*
 * Serializable guest record in which only guestId and label are required, while the other fields
 * have defaults.
 */
package ru.obvolix.board

import kotlinx.serialization.Serializable

@Serializable
data class Guest(
    val guestId: String,
    val label: String,
    val phoneMasked: String = "",
    val note: String? = null,
    val tags: List<String>? = null
)
