/*
 * Draws one selectable chip per table in a lazy list, and each click edits the shared set of
 * target table ids. The label joins the zone name, the table label and, if the fit has a swap, the
 * name of the reservation to swap with. The chip is disabled when the fit is not allowed or the
 * store is busy.
 */
package ru.obvolix.board

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private fun reservationTargets(state: MutableState<Set<String>>): Set<String> = state.value

private fun setReservationTargets(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

internal class ReservationItemRow(
    private val items: List<ZonedTable>,
    private val store: BoardStore,
    private val targets: MutableState<Set<String>>,
    private val swap: Reservation?,
    private val selected: List<ZonedTable>,
) {

    /**
     * Чип стола с индексом [index] в [items]; нажатие переключает стол в наборе целей.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val (table, fit) = items[index]
        // Falls back to an empty zone name when no zone in the plan has the table's zoneId.
        val zoneName = store.snapshot.plan.zones.firstOrNull { it.id == table.zoneId }?.name.orEmpty()
        val checked = table.id in reservationTargets(targets)
        FilterChip(
            selected = checked,
            onClick = remember(targets, table, fit, swap, selected) {
                {
                    setReservationTargets(
                        targets,
                        when {
                            // Clicking a checked table removes it. Tables are added to the set
                            // only when neither this fit nor the dialog involves a swap, and any
                            // other case selects this table alone.
                            table.id in reservationTargets(targets) -> reservationTargets(targets) - table.id
                            fit.swap == null && swap == null -> {
                                // If the current selection includes a table from another zone, it
                                // is replaced. For example, selected holds a zone A table and B2
                                // is clicked, so targets become {B2}.
                                val crossZone = selected.any { it.first.zoneId != table.zoneId }
                                if (crossZone) {
                                    setOf(table.id)
                                } else {
                                    reservationTargets(targets) + table.id
                                }
                            }
                            else -> setOf(table.id)
                        },
                    )
                }
            },
            label = {
                val swapSuffix = fit.swap?.let { " · обмен с ${it.name}" }.orEmpty()
                Text("$zoneName · ${table.label}$swapSuffix")
            },
            enabled = fit.allowed && !store.busy,
        )
    }
}
