package ru.obvolix.board

class GoToPreviousDay(private val store: BoardStore) {
    suspend operator fun invoke(){
        // Steps back one calendar day from the day currently shown.
        return store.goTo(store.day.minusDays(1))
    }
}
