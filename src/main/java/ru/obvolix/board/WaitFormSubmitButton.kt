/*
 * Renders a Compose submit button that adds a wait-list entry from form state the caller holds,
 * then closes the form when the store accepts it. A click launches addWait in the supplied scope.
 * The button stays disabled until the name is non-blank, the party size parses to a number above
 * zero, and the store isn't busy.
 */
package ru.obvolix.board

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WaitFormSubmitButton(
    private val store: BoardStore,
    private val scope: CoroutineScope,
    private val zone: String,
    private val close: () -> Unit,
    private val nameState: MutableState<String>,
    private val partyState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val commentState: MutableState<String>,
    private val anyZoneState: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        Button(
            onClick = {
                scope.launch {
                    // Party size goes through toInt, relying on the enabled rule that it already
                    // parses above zero; name and phone are trimmed, the comment is not.
                    val ok = store.addWait(
                        nameState.value.trim(),
                        phoneState.value.trim(),
                        partyState.value.toInt(),
                        commentState.value,
                        // An empty zone lets the entry be seated in any zone
                        if (anyZoneState.value) "" else zone,
                    )
                    if (ok) close()
                }
            },
            enabled =
                nameState.value.isNotBlank() &&
                    (partyState.value.toIntOrNull() ?: 0) > 0 &&
                    !store.busy,
        ) {
            Text("Записать")
        }
    }
}
