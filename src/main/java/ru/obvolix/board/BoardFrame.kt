package ru.obvolix.board

/** A board stream event: its type, its payload and the optional sequence number it carries. */
data class BoardFrame(val event: String, val data: String, val sequence: Int?)
