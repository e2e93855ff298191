package ru.obvolix.board

import java.time.Instant

import kotlinx.coroutines.flow.FlowCollector

/**
 * Коллектор кадров live-обновлений: перезапрашивает снимок доски на каждый
 * кадр, кроме `ping` и `call.incoming` без разрыва последовательности.
 * `call.incoming` несёт тело звонка целиком — его принимаем сразу.
 */
internal class FrameCollector(private val store: BoardStore) : FlowCollector<BoardFrame> {
    override suspend fun emit(value: BoardFrame) {
        val seq = value.sequence
        // A gap means a frame was skipped: both numbers are known, lastSeq is positive, and seq is
        // not lastSeq + 1. After lastSeq 5, seq 7 is a gap.
        val gap = seq != null && store.lastSeq > 0 && seq != store.lastSeq + 1
        // Resync resets the counter to 0, so the next frame is never a gap. A frame without a
        // sequence keeps the old value.
        store.lastSeq = if (value.event == "resync") 0 else seq ?: store.lastSeq

        if (value.event == "call.incoming") {
            // A payload that fails to decode is dropped without error. The snapshot refresh below
            // can still run.
            val call = runCatching {
                store.api.json.decodeFromString(CallEnvelope.serializer(), value.data).payload
            }.getOrNull()
            if (call != null) {
                store.call = call
                store.callExpiresAt = Instant.now().plusSeconds(45)
            }
        }

        // A gap forces a refresh even for ping or call frames.
        if (!gap && (value.event == "ping" || value.event == "call.incoming")) return

        store.refresh()
    }
}
