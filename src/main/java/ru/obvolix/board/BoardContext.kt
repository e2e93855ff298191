/*
 * Serializable record pairing a device name and venue id with its staff list.
 */
package ru.obvolix.board

import kotlinx.serialization.Serializable

@Serializable
data class BoardContext(val deviceName: String, val venueId: String, val staff: List<Staff>)
