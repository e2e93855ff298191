/*
 * Serializable incoming-call record: only callerPhone is required, and every other field defaults
 * to null when absent.
 */
package ru.obvolix.board

import kotlinx.serialization.Serializable

@Serializable
data class IncomingCall(
    val callerPhone: String,
    val label: String? = null,
    val note: String? = null,
    val tierName: String? = null,
)
