package ru.obvolix.board

import kotlinx.serialization.Serializable

/** Описание ошибки: код, заголовок и подробности. */
@Serializable
data class Problem(
    val code: String? = null,
    val title: String? = null,
    val detail: String? = null,
)
