package ru.obvolix.board

class GoToVenueToday(private val store: BoardStore) {
    suspend operator fun invoke(){
        val venueTime = store.venueTime
        val now = store.now
        // Today is taken in venue time, so it can differ from the device's date.
        val date = venueTime.day(now)
        return store.goTo(date)
    }
}
