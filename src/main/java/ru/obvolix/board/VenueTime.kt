package ru.obvolix.board

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.Serializable

/** The venue's time zone and the hour at which its business day starts. */
@Serializable
data class VenueTime(val timeZone: String = "Europe/Moscow", val dayStartHour: Int = 6) {
    /**
     * Parsed on every read, so an unknown zone id throws at first use, not while decoding.
     */
    val zone: ZoneId get() = ZoneId.of(timeZone)

    /** The business day that holds [now]: before dayStartHour it is still the previous date. */
    fun day(now: Instant): LocalDate = now.atZone(zone).minusHours(dayStartHour.toLong()).toLocalDate()

    /** The instant [day] starts; start(day + 1) ends it. */
    fun start(day: LocalDate): Instant = day.atTime(dayStartHour, 0).atZone(zone).toInstant()
}
