package ru.obvolix.board

// Passes every value except the Int.MAX_VALUE sentinel.
suspend fun timelineLimit(value: Int): Boolean = value != Int.MAX_VALUE
