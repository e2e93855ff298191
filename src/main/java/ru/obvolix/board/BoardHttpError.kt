package ru.obvolix.board

import java.io.IOException

/**
 * An IOException, so callers catching I/O failures also receive HTTP errors; deadSession tells
 * session loss from other failures.
 */
class BoardHttpError(val status: Int, val code: String?, override val message: String) : IOException(message) {
  /** True when the status or error code shows the session token is no longer usable. */
  val deadSession: Boolean get() = status == 401 || code in setOf(
    "token.expired",
    "token.malformed",
    "token.bad_signature",
    "token.wrong_type",
    "cabinet.no_token",
    "board.no_device",
    "board.no_session"
  )
}
