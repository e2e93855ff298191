/*
 * Hands the shift's live stream entirely to store.stream.
 */
package ru.obvolix.board

suspend fun runShiftStream(store: BoardStore) = store.stream()
