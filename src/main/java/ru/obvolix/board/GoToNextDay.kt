package ru.obvolix.board

class GoToNextDay(private val store: BoardStore) {
    suspend operator fun invoke(){
        // Steps forward one calendar day from the day currently shown.
        return store.goTo(store.day.plusDays(1))
    }
}
