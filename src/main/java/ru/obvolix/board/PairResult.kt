/*
 * Serializable result with one required deviceToken, so decoding fails if it is missing.
 */
package ru.obvolix.board

import kotlinx.serialization.Serializable

@Serializable
data class PairResult(
    val deviceToken: String,
)
