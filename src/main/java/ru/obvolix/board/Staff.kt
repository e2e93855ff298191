package ru.obvolix.board

import kotlinx.serialization.Serializable

/** A staff member who can open a shift on this device. */
@Serializable
data class Staff(val staffId: String, val displayName: String)
