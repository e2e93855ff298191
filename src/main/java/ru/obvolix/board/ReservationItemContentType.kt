/*
 * Turns a per-item content-type function into a lookup by index over items.
 */
package ru.obvolix.board

private class ReservationItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<ZonedTable>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
