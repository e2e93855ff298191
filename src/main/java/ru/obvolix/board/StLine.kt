/*
 * Serializable entry with a required name, a quantity of 1.0 unless given, and an optional comment
 * and modifiers.
 */
package ru.obvolix.board

import kotlinx.serialization.Serializable

@Serializable
data class StLine(val name: String, val qty: Double = 1.0, val comment: String? = null,
                  val modifiers: List<String>? = null)
