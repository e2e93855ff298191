package ru.obvolix.board

import kotlinx.serialization.Serializable

/** A short-lived token that opens the live update stream. */
@Serializable
data class StreamToken(val token: String)
