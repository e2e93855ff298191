/*
 * Shows the app's start screen in Compose: the activity builds one credentials object and one
 * store, and `Root` decides each recomposition what to show from the store's `shift`, `context`,
 * `error` and `busy` values. With an open shift it hands off to `HostessBoard`. Without one it
 * walks through pairing by code, then picking a staff member, then entering a PIN. User actions
 * call the store's suspend methods from a composition-bound coroutine scope. The theme flag lives
 * in the activity's content and is passed down with a toggle callback.
 */
package ru.obvolix.board

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** The app's start: the store over the stored credentials and the API, in a dark or light theme. */
class BoardActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same credentials instance goes to both the API and the store, so both work from one
        // source of stored credentials.
        val credentials = BoardCredentials(this)
        val store = BoardStore(BoardApi(credentials), credentials)
        setContent {
            val system = isSystemInDarkTheme()
            // `rememberSaveable` keeps the user's choice across configuration changes. The system
            // theme only seeds the first value and does not override a toggled choice later.
            var dark by rememberSaveable { mutableStateOf(system) }
            MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    Root(store, dark) { dark = !dark }
                }
            }
        }
    }
}

@Composable
fun Root(store: BoardStore, dark: Boolean, onToggleTheme: () -> Unit) {
    // Coroutines launched here for `pair` and `login` are cancelled if `Root` leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on `store`, so `bootstrap` runs once per store instance and not on every
    // recomposition.
    LaunchedEffect(store) { store.bootstrap() }

    val shift = store.shift
    // Restarts the shift loop whenever a different staff member holds the shift.
    LaunchedEffect(shift?.staffId) { if (shift != null) store.runShift() }
    // The early return swaps the whole login UI for the board while a shift is open.
    if (shift != null) {
        HostessBoard(store, shift, dark, onToggleTheme)
        return
    }

    val context = store.context
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Simple Pass Board",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 29.sp,
                fontWeight = FontWeight.Bold,
            )
            store.error?.let { message ->
                Text(text = message, color = MaterialTheme.colorScheme.error)
            }

            // A null context means no cabinet is paired yet, so only the pairing step and demo
            // entry are offered.
            if (context == null) {
                var code by rememberSaveable { mutableStateOf("") }
                Text(
                    text = "Введите код привязки из кабинета Simple Loyalty Pass",
                    color = MaterialTheme.colorScheme.onBackground,
                )
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isLetterOrDigit).take(20) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Код привязки") },
                    singleLine = true,
                )
                Button(
                    onClick = { scope.launch { store.pair(code.trim()) } },
                    enabled = !store.busy && code.isNotBlank(),
                ) { Text("Привязать кабинет") }
                // `enterDemo` is called directly rather than through `scope.launch`, and it is
                // disabled while another request is busy.
                TextButton(onClick = store::enterDemo, enabled = !store.busy) { Text("Демо") }
            } else {
                // The selected staff id survives rotation because it uses `rememberSaveable`, but
                // `pin` uses `remember`, so a typed PIN is lost on configuration change.
                var selectedStaffId by rememberSaveable { mutableStateOf<String?>(null) }
                var pin by remember { mutableStateOf("") }
                // Null both when nothing is selected and when the saved id no longer matches any
                // member in `context.staff`. Either case shows the staff picker again.
                val activeStaff = context.staff.find { it.staffId == selectedStaffId }
                Text(
                    text = context.deviceName,
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 19.sp,
                )
                if (activeStaff == null) {
                    Text(
                        text = "Кто выходит на смену?",
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                    context.staff.forEach { member ->
                        Button(
                            onClick = { selectedStaffId = member.staffId },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !store.busy,
                        ) { Text(member.displayName) }
                    }
                } else {
                    Text(
                        text = activeStaff.displayName,
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                    OutlinedTextField(
                        value = pin,
                        onValueChange = { pin = it.filter(Char::isDigit).take(8) },
                        label = { Text("PIN") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                    )
                    Button(
                        onClick = { scope.launch { store.login(activeStaff, pin) } },
                        enabled = pin.isNotBlank() && !store.busy,
                    ) { Text("Открыть смену") }
                    // Clears both the selection and the PIN, so returning to the picker never
                    // carries a PIN over to another member.
                    TextButton(
                        onClick = {
                            selectedStaffId = null
                            pin = ""
                        },
                        enabled = !store.busy,
                    ) { Text("Назад") }
                }
            }

            // Sits outside both branches, so the spinner shows during pairing and during login
            // alike.
            if (store.busy) CircularProgressIndicator()
            TextButton(onClick = onToggleTheme) { Text(if (dark) "Светлая тема" else "Тёмная тема") }
        }
    }
}
