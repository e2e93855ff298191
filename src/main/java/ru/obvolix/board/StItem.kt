/*
 * Holds one serializable board entry and turns its raw status string into a Russian display line.
 * statusTitle picks the text by status and kind. It draws on hookah, the accepting person's name
 * and the response time.
 */
package ru.obvolix.board

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the input, since kotlinx decoding falls back to the
 * default; createdAt falls back to an empty string rather than null.
 */
@Serializable
data class StItem(
    val kind: String,
    val id: Int,
    val slpTableId: String? = null,
    val table: String,
    val title: String,
    val reason: String? = null,
    val status: String,
    val group: String? = null,
    val createdAt: String = "",
    val acceptedBy: String? = null,
    val lines: List<StLine>? = null,
    val failReason: String? = null,
    val rejectReason: String? = null,
    val zone: String? = null,
    val guest: String? = null,
    val comment: String? = null,
    val level: Int = 0,
    val responseSec: Int? = null,
    val mode: String? = null,
    val escalatedAt: String? = null,
    val acceptedAt: String? = null,
    val doneAt: String? = null,
    val pushedAt: String? = null,
) {
    /** Кальянная позиция: группа «hookah» или запрос с заголовком «Кальян». */
    val hookah get() = group == "hookah" || (kind == "request" && title == "Кальян")

    /**
     * Any unlisted status is shown as its raw string. Example: status "accepted", kind "call",
     * acceptedBy null and responseSec 75 give "сотрудник идёт · отклик 1:15".
     */
    val statusTitle get() = when (status) {
        "new", "open" -> if (hookah && kind == "request") "Ждёт мастера" else "Ждёт персонал"
        "accepted" -> if (kind == "call") "$responder идёт${response}" else "$responder принял${response}"
        "done" -> "Подошёл $responder${response}"
        "preparing" -> "Готовит ${acceptedBy ?: "мастер"}"
        "pushed" -> if (mode == "auto") "Пробит в кассу автоматически"
                    else "Пробит в кассу · $responder"
        "served" -> "Подан" + (if (acceptedBy != null) " · $acceptedBy" else "")
        "failed" -> failReason ?: "Касса не приняла"
        "manual" -> "Пробит на кассе вручную"
        "cancelled" -> "Гость отменил"
        "expired" -> "Никто не подошёл за 30 минут"
        "pushing" -> "Уходит в кассу"
        "rejected" -> "Отклонён" + (if (rejectReason != null) ": $rejectReason" else "")
        "completed" -> "Выполнено"
        else -> status
    }

    /**
     * Splits seconds into minutes and zero-padded seconds, so 75 gives "1:15" and 600 gives
     * "10:00"; null adds nothing.
     */
    private val response get() =
        if (responseSec != null) " · отклик %d:%02d".format(responseSec / 60, responseSec % 60) else ""

    /**
     * Used when no acceptor name is recorded.
     */
    private val responder get() = acceptedBy ?: "сотрудник"
}
