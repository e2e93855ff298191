/*
 * Saves the edited first name, last name and note of a guest through BoardStore.updateGuest. It
 * reads the three states when called, not when built.
 */
package ru.obvolix.board

import androidx.compose.runtime.MutableState

/**
 * Сохраняет правку гостя; при успехе закрывает режим редактирования ([guestEdit]).
 */
internal class ReservationGuestSave(
    private val store: BoardStore,
    private val row: Reservation,
    private val first: MutableState<String>,
    private val last: MutableState<String>,
    private val note: MutableState<String>,
    private val guestEdit: MutableState<Boolean>,
) {

    suspend operator fun invoke() {
        if (store.updateGuest(row, first.value, last.value, note.value)) {
            // When updateGuest returns false, edit mode stays open and the typed text is kept.
            guestEdit.value = false
        }
    }
}
