/*
 * Turns a per-item key function into a lookup by index over items.
 */
package ru.obvolix.board

private class ReservationItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<ZonedTable>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
