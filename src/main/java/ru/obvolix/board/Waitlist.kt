package ru.obvolix.board

import kotlinx.serialization.Serializable

/** The waiting list as the server sends it. */
@Serializable
data class Waitlist(val entries: List<WaitEntry>? = null)
