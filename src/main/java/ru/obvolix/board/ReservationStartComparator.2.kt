package ru.obvolix.board

/**
 * Orders reservations by start ascending; the type parameter T is never used.
 */
private class ReservationStartComparator<T> : Comparator<Reservation> {
    override fun compare(
        a: Reservation,
        b: Reservation,
    ): Int = compareValues(a.start, b.start)
}
