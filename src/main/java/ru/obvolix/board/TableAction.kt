package ru.obvolix.board

/** An action offered on a table's fan, with its shape and the word on its button. */
enum class TableAction(val glyph: String, val title: String) {
    /**
     * Tests find fan buttons by glyph and title as one text: glyph, line break, title.
     */
    Seat("▶", "Посадить"),
    NoShow("✕", "Не пришёл"),
    Call("☎", "Звонок"),
    Card("▤", "Карточка"),
    Complete("✓", "Завершить"),
    Extend("+", "Продлить"),
    Reseat("⇄", "Пересадить"),
    WalkIn("●", "Без брони"),
    Book("◆", "Бронь"),
    Wait("◷", "Ожидание"),
    History("≡", "История"),
}
