package ru.obvolix.board

import java.time.Instant

/** Демо-доска: один зал с рассадкой, брони, очередь и вызовы персонала. */
internal fun demoSnapshot(now: Instant): Snapshot {
    fun table(
        label: String, x: Double, y: Double, w: Double, h: Double, seats: Int,
        shape: String = "square", decor: Boolean = false, rotation: Double = 0.0,
    ) = FloorTable("main-$label", "main", label, seats, shape, decor, x, y, w, h, rotation)

    // startMin — сдвиг начала брони от текущего момента в минутах.
    fun booking(
        number: Int, guest: String, party: Int, startMin: Int, durationMin: Int,
        status: String = "seated", comment: String = "", source: String = "",
    ): Reservation {
        // Negative startMin puts the booking in the past; -77 with 120 minutes means seated 77
        // minutes ago with 43 minutes left.
        val start = now.plusSeconds(startMin * 60L)
        // Seating is shown three minutes after the booked start.
        val seatedAt = start.plusSeconds(180L).toString()
        return Reservation(
            "r$number", "main", listOf("main-$number"),
            name = guest, phone = "+790000000" + number.toString().padStart(2, '0'),
            partySize = party, startAt = start.toString(), durationMin = durationMin, status = status,
            comment = comment, source = source,
            seatedAt = if (status == "seated") seatedAt else null,
            createdAt = now.minusSeconds(300L).toString(),
        )
    }

    // The terrace zone has no tables in the demo plan.
    val zones = listOf(Zone("main", "Основной зал"), Zone("terrace", "Веранда"))
    // The empty-label bar table gets the id "main-". The fountain is decor with zero seats.
    val tables = listOf(
        table("", 30.0, 14.0, 220.0, 40.0, 6, "bar"),
        table("1", 30.0, 86.0, 60.0, 60.0, 2, "round"),
        table("2", 112.0, 86.0, 60.0, 60.0, 2, "round"),
        table("3", 196.0, 82.0, 70.0, 68.0, 4),
        table("4", 290.0, 82.0, 70.0, 68.0, 4),
        table("5", 386.0, 86.0, 140.0, 58.0, 6, "sofa"),
        table("6", 552.0, 86.0, 60.0, 60.0, 2, "round"),
        table("7", 30.0, 190.0, 70.0, 70.0, 4, "round"),
        table("8", 122.0, 190.0, 70.0, 70.0, 4, "round"),
        table("9", 214.0, 188.0, 88.0, 74.0, 6),
        table("10", 324.0, 192.0, 140.0, 58.0, 8, "sofa"),
        table("Фонтан", 492.0, 186.0, 76.0, 76.0, 0, "fountain", true),
        table("11", 580.0, 192.0, 56.0, 56.0, 2, "round"),
        table("12", 30.0, 296.0, 70.0, 70.0, 4, "round"),
        table("13", 122.0, 296.0, 70.0, 70.0, 4, "round"),
        table("14", 214.0, 300.0, 150.0, 58.0, 7, "sofa"),
        table("15", 386.0, 292.0, 72.0, 72.0, 4),
        table("16", 478.0, 292.0, 72.0, 72.0, 4),
        table("К1", 566.0, 300.0, 48.0, 48.0, 2, "chair", rotation = 180.0),
    )
    // Each booking sits on table "main-<number>", so numbers must match table labels. Booking 8
    // becomes phone +79000000008.
    val reservations = listOf(
        booking(2, "Соколова", 2, -77, 120),
        booking(3, "Наумов", 4, -67, 120),
        booking(5, "Гаспарян", 6, -32, 120),
        booking(7, "Литвинов", 4, -47, 120),
        booking(9, "Ким", 5, -122, 150),
        booking(12, "Верещагина", 2, -17, 90),
        booking(14, "Абрамов", 7, -92, 180),
        booking(8, "Рахимов", 3, -17, 90, "requested", source = "app"),
        booking(4, "Белова", 3, 13, 90, "confirmed", "Нужен детский стул"),
        booking(10, "Дорохов", 8, 28, 120, "confirmed"),
        booking(16, "Тагиров", 4, 43, 120, "confirmed"),
    )
    // w1 has no zone, while w2 asks for the main hall.
    val waiting = listOf(
        WaitEntry(
            "w1", "Павел Ситников", partySize = 2, comment = "Готовы сесть у бара",
            createdAt = now.minusSeconds(720L).toString(),
        ),
        WaitEntry(
            "w2", "Ирина Пак", partySize = 4, zoneId = "main",
            createdAt = now.minusSeconds(240L).toString(),
        ),
    )
    // Staff items point to tables by id and label, here 8 and 5.
    val floor = StFloor(
        true,
        listOf(
            StItem("call", 1, "main-8", "8", "Официант", "Счёт", "open"),
            StItem("request", 2, "main-5", "5", "Кальян", status = "accepted", service = "hookah", staffName = "Мастер"),
        ),
    )
    // App-sourced bookings are listed separately; only Rahimov's request matches.
    return Snapshot(
        FloorPlan(zones, tables),
        BookingConfig(),
        reservations,
        waiting,
        reservations.filter { it.source == "app" },
        floor,
    )
}
