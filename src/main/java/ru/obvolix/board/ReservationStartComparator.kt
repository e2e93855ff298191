/*
 * Orders reservations by their start value in ascending order using compareValues.
 */
package ru.obvolix.board

import kotlin.comparisons.compareValues

private class ReservationStartComparator : Comparator<Reservation> {
    override fun compare(left: Reservation, right: Reservation): Int = compareValues(left.start, right.start)
}
