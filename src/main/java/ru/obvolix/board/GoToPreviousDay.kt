package ru.obvolix.board

class GoToPreviousDay(private val store: BoardStore) {
    suspend operator fun invoke(){
        // Steps back one calendar day from the day currently shown.
        val date = store.day.minusDays(1)
        return store.goTo(date)
    }
}
