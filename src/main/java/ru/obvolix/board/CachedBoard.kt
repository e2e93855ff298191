package ru.obvolix.board

import kotlinx.serialization.Serializable

/** Кэш пульта: смена, дата и снапшот. */
@Serializable
data class CachedBoard(
    val shift: Shift,
    val date: String?,
    val snapshot: Snapshot,
)
