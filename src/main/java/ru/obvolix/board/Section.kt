/*
 * Enumerates board sections, each with a display title and a glyph; the rail lists five, leaving
 * Inbox, History and Find out.
 */
package ru.obvolix.board

enum class Section(val title: String) {
    Late("Опаздывают"),
    Seated("Гости в зале"),
    Expected("Ожидаются"),
    Waiting("Лист ожидания"),
    ReservationHistory("История дня"),
    Inbox("Колокольчик"),
    History("История вызовов и заказов"),
    Find("Поиск"),
    /**
     * The semicolon ends the entry list, required before the enum declares members.
     */
    ;

    /** A plain glyph shown before the title on the rail. */
    val icon: String get() = when (this) {
        Late -> "⏰"; Seated -> "●"; Expected -> "◷"; Waiting -> "☰"; ReservationHistory -> "≡"
        Inbox -> "🔔"; History -> "☎"; Find -> "⌕"
    }

    companion object {
        /** Left-rail order. */
        val rail: List<Section> = listOf(Late, Seated, Expected, Waiting, ReservationHistory)
    }
}
