package ru.obvolix.board

/**
 * Null table ids become an empty list; the reservation's version is passed on as the booking
 * input's version.
 */
fun Reservation.input() = BookingInput(zoneId, tableIds.orEmpty(), partySize, start, durationMin, comment, occasion, version = version)
