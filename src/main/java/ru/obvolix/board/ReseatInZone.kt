/*
 * Moves a reservation onto target tables in one zone. An optional swap reservation takes over the
 * original zone and tables. Demo mode rewrites local copies with bumped versions, and otherwise
 * the api performs the reseat.
 */
package ru.obvolix.board

suspend fun reseatInZone(
    current: String,
    targets: List<FloorTable>,
    store: BoardStore,
    reservation: Reservation,
    swap: Reservation?,
) {
    val zoneId = targets.firstOrNull()?.zoneId
    // Empty targets also fail here, since zoneId is then null.
    check(zoneId != null && targets.all { it.zoneId == zoneId }) { "Выберите столы одного зала" }
    if (store.demo) {
        store.replace(reservation.copy(zoneId = zoneId, tableIds = targets.map { it.id }, version = reservation.version + 1))
        swap?.let {
            store.replace(
                it.copy(
                    zoneId = reservation.zoneId,
                    tableIds = reservation.tableIds,
                    version = it.version + 1,
                ),
            )
        }
    } else {
        store.api.reseat(current, reservation, targets, swap)
    }
}
