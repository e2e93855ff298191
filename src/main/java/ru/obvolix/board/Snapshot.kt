/*
 * Groups plan, config, reservations, waiting list, inbox and floor state into one serializable
 * value.
 */
package ru.obvolix.board

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so fields missing from serialized input decode to those defaults.
 */
@Serializable
data class Snapshot(
    val plan: FloorPlan = FloorPlan(),
    val config: BookingConfig = BookingConfig(),
    val reservations: List<Reservation> = emptyList(),
    val waiting: List<WaitEntry> = emptyList(),
    val inbox: List<Reservation> = emptyList(),
    val stFloor: StFloor = StFloor(),
)
