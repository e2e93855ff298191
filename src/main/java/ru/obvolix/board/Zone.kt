package ru.obvolix.board

import kotlinx.serialization.Serializable

/**
 * Зона поля: идентификатор и отображаемое название.
 */
@Serializable
data class Zone(val id: String, val name: String)
