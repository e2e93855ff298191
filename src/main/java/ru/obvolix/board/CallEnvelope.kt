package ru.obvolix.board

import kotlinx.serialization.Serializable

/** Конверт события звонка; полезная нагрузка — [IncomingCall]. */
@Serializable
data class CallEnvelope(val payload: IncomingCall)
