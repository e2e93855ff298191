/*
 * Serializable wrapper whose reservation list defaults to null when omitted.
 */
package ru.obvolix.board

import kotlinx.serialization.Serializable

@Serializable
data class Reservations(val reservations: List<Reservation>? = null)
