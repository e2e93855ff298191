/*
 * Serializable wrapper for a list of guest candidates that defaults to null when absent.
 */
package ru.obvolix.board

import kotlinx.serialization.Serializable

@Serializable
data class Guests(val candidates: List<Guest>? = null)
