/*
 * A function object that returns null for any argument it gets.
 */
package ru.obvolix.board

private object ReservationItemsNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
