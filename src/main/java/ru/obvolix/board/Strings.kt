package ru.obvolix.board

/** Texts the board keeps out of its code: each entry gives its key, looked up where it is shown. */
enum class Strings {
    LATE, SEATED, AWAITING, REQUESTED, ARRIVED, NO_SHOW, CANCELLED, COMPLETED;

    fun get(): String = name

    companion object {
        fun formatEtaMinutes(minutes: Int): String = "ETA_MINUTES:$minutes"
        fun formatEtaHours(hours: Int): String = "ETA_HOURS:$hours"
        /**
         * 135 minutes gives ETA_HOURS_MINUTES:2:15; a negative total gives negative parts, so -75
         * gives -1:-15.
         */
        fun formatEtaHoursMinutes(minutes: Int): String = "ETA_HOURS_MINUTES:${minutes / 60}:${minutes % 60}"
    }
}
