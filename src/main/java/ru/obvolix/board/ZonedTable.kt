package ru.obvolix.board

/** A reseat candidate: the table and whether the reservation fits on it. */
typealias ZonedTable = Pair<FloorTable, ReseatFit>
