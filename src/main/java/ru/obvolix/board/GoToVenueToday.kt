package ru.obvolix.board

class GoToVenueToday(private val store: BoardStore) {
    suspend operator fun invoke(){
        // Today is taken in venue time, so it can differ from the device's date.
        return store.goTo(store.venueTime.day(store.now))
    }
}
