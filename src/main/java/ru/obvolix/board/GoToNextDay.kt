package ru.obvolix.board

class GoToNextDay(private val store: BoardStore) {
    suspend operator fun invoke(){
        // Steps forward one calendar day from the day currently shown.
        val date = store.day.plusDays(1)
        return store.goTo(date)
    }
}
