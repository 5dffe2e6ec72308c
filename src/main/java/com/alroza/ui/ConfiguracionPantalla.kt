/*
 * Builds the parking lot's settings screen and the Bluetooth printer screen with Jetpack Compose.
 * The opt-in on this line is what allows the FlowRow calls used for the chip groups.
 * ConfiguracionPantalla reads the global codigoConfig and leaves at once when it is null.
 * Otherwise it shows tabs, and each tab's panel receives that code and passes it to its repository
 * writes. Lists come from repository flows collected as state, edits run through vm.ejecutar, and
 * dialogs close only after the write returns. ImpresoraPantalla keeps its choices in local state
 * and saves them to the repository at once. It runs connect and test-print work on Dispatchers.IO,
 * with a busy flag that blocks overlapping runs.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.alroza.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.alroza.data.Sesion
import com.alroza.data.UsuarioTurno
import com.alroza.data.ZONA_RD
import com.alroza.logic.Abono
import com.alroza.logic.Tarifa
import com.alroza.printer.DispositivoImpresora
import com.alroza.printer.Ticket
import java.time.LocalDate
import kotlin.collections.emptyList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Código con el que se abrió Configuración (lo pone la pantalla Parqueo). */
var codigoConfig: String? = null

/**
 * Entry point of the settings screen; the tab index picks which panel composes. The LaunchedEffect
 * inside the early return asks vm to go back after that composition, and nothing else is drawn.
 * codigo is read once per composition, so a later change to codigoConfig takes effect only on the
 * next recomposition.
 */
@Composable
fun ConfiguracionPantalla(vm: AppVM, m: Modifier) {
    // Without a configuration code there is nothing to show: go back.
    val codigo = codigoConfig ?: run { LaunchedEffect(Unit) { vm.atras() }; return }
    // Recomposes the screen whenever the repository's session flow emits; a null session counts as
    // not being the owner.
    val sesion by vm.repo.sesion.collectAsState()
    val esDueno = sesion?.esDueno == true

    // Keyed on esDueno: the tab list below changes size with it, so the choice starts again at 0.
    var tab by remember(esDueno) { mutableStateOf(0) }
    // Only the owner sees the user and code tabs.
    val tabs = buildList {
        // A staff session gets three tabs (indices 0 to 2) and the owner gets five, so a saved
        // index of 3 or 4 would be out of range for staff; that is why tab is reset when esDueno
        // changes.
        add("Parqueo"); add("Tarifas"); add("Abonados")
        // These two titles are also the only way to reach Usuarios and CambiarCodigo, because the
        // when below dispatches on the title text.
        if (esDueno) { add("Usuarios"); add("Código") }
    }
    // The outer column fills the space it is given and paints the theme background under the bar,
    // the tabs and the panel.
    Column(m.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The back action clears codigoConfig before leaving, so coming back to this screen needs
        // a code to be set again; without it the null check above sends the user straight back.
        Barra("Configuración", vm.repo.parqueoActual()?.nombre, { codigoConfig = null; vm.atras() })
        // edgePadding keeps the first tab 8 dp from the edge; the row scrolls when five titles do
        // not fit.
        ScrollableTabRow(selectedTabIndex = tab, edgePadding = 8.dp) {
            tabs.forEachIndexed { i, t ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(t) })
            }
        }
        // weight(1f) gives the panel all the height left under the bar and the tab row, which the
        // lazy lists need for a bounded height.
        Column(Modifier.weight(1f)) {
            // The dispatch goes by title text, so renaming a tab in the list above without
            // changing its branch here makes that tab show nothing.
            when (tabs[tab]) {
                "Parqueo" -> DatosParqueo(vm, codigo)
                "Tarifas" -> Tarifas(vm, codigo)
                "Abonados" -> Abonados(vm, codigo)
                "Usuarios" -> Usuarios(vm, codigo)
                "Código" -> CambiarCodigo(vm, codigo)
            }
        }
    }
}

/**
 * Tariff tab: a lazy list of tariff cards plus a button for a new tariff, with one dialog that
 * serves both creating and editing. editarEstado is kept as a MutableState object so it can be
 * handed to the row builder together with the list and the currency.
 */
@Composable private fun Tarifas(vm: AppVM, codigo: String) {
    // Collected from the repository flow, so a successful save that updates the repository
    // refreshes the cards without a manual reload.
    val tarifas by vm.repo.tarifas.collectAsState()
    // Falls back to "RD$" when there is no current parking lot.
    val moneda = vm.repo.parqueoActual()?.moneda ?: "RD$"
    // Holding the state object, rather than a plain var, is what lets code outside this composable
    // set it.
    val editarEstado = remember { mutableStateOf<Tarifa?>(null) }
    var editar by editarEstado
    // true while creating; while editing it stays false and editar holds the tariff.
    var nueva by remember { mutableStateOf(false) }
    // Each card is keyed by the tariff id, so cards keep their identity when the list reorders.
    // list is a snapshot taken when this lambda runs.
    LazyColumn(Modifier.padding(horizontal = 16.dp), content = {
        val list = tarifas
        items(list.size, key = TarifasItemsKeyLambda({ (it as Tarifa).id }, list), contentType = TarifasItemsContentTypeLambda(TarifasItemsDefaultKey, list)) { i ->
            TarifasItemsItemLambda(list, editarEstado, moneda)(i)
        }
        item { Spacer(Modifier.height(8.dp)); Button(onClick = { nueva = true }, modifier = Modifier.fillMaxWidth()) { Text("+ Nueva tarifa") } }
    })
    // The dialog opens for either mode; with nueva true and editar null it titles itself "Nueva
    // tarifa".
    if (nueva || editar != null) {
        val tipos = vm.repo.parqueoActual()?.tipos ?: emptyList()
        // Copied into a local so the smart cast to a possibly null Tarifa holds while the dialog
        // is built.
        val t = editar
        // Remembered once; it clears both flags, so the same closer works for new and edit.
        val ocultar = remember { { nueva = false; editar = null } }
        // Keyed on vm and codigo so a changed codigo builds a fresh callback.
        val guardar = remember(vm, codigo) { { j: JSONObject ->
            vm.ejecutar {
                // The flags are cleared only after guardarTarifa returns normally. If it throws,
                // getOrThrow rethrows the same failure, the dialog stays open and the error
                // reaches vm.ejecutar.
                runCatching {
                    vm.repo.guardarTarifa(codigo, j)
                    nueva = false; editar = null
                }.getOrThrow()
            }
        }}
        // The dialog's fields are remembered without keys, so they are seeded from t only when the
        // dialog enters composition; closing and reopening gives fresh values.
        TarifaDialogo(tipos, t, ocultar, guardar)
    }
}

/** Acción de tocar una tarifa: la pone en edición. */
internal fun tarifaEditar(t: Tarifa, estado: MutableState<Tarifa?>): () -> Unit = { estado.value = t }

/** Contenido de la tarjeta de una tarifa. */
internal fun tarifaContenido(t: Tarifa, moneda: String): @Composable ColumnScope.() -> Unit = {
                Column(Modifier.padding(12.dp)) {
                    // The name row takes the full width through weight(1f).
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Long names are given all of the row's width.
                        Text(t.nombre, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    }
                    Text("${t.tipoVehiculo ?: "Todos"} · ${t.modalidad} · ${Ticket.dinero(moneda, t.monto)}", fontSize = 12.sp)
                    // "fija" ignores the grace; fraction and daily cap apply only to "hora".
                    if (t.modalidad != "fija") Text("Gracia ${t.graciaMin} min.")
                    // A null daily cap prints "ninguno"; otherwise the cap is formatted like the
                    // price.
                    if (t.modalidad == "hora") Text("Cada ${t.fraccionMin} min se cobra la fracción; tope ${t.topeDiario?.let { Ticket.dinero(moneda, it) } ?: "ninguno"}.")
                }
}

/**
 * Form for one tariff. Text state is seeded from t when editing, or from defaults: modality
 * "hora", grace 0, fraction 60. Save builds a JSONObject and hands it to guardar; the caller
 * decides when the dialog closes.
 */
@Composable
private fun TarifaDialogo(tipos: List<String>, t: Tarifa?, cerrar: () -> Unit, guardar: (JSONObject) -> Unit) {
    // Each field is its own string state so the numeric fields can hold partial input while the
    // user types.
    val nombre = remember { mutableStateOf(t?.nombre ?: "") }
    // null here means the tariff applies to every vehicle type.
    val tipo = remember { mutableStateOf(t?.tipoVehiculo) }
    val modalidad = remember { mutableStateOf(t?.modalidad ?: "hora") }
    val monto = remember { mutableStateOf(t?.monto?.toString() ?: "") }
    // Grace defaults to "0" minutes for a new tariff.
    val gracia = remember { mutableStateOf((t?.graciaMin ?: 0).toString()) }
    // Fraction defaults to "60" minutes for a new tariff.
    val fraccion = remember { mutableStateOf((t?.fraccionMin ?: 60).toString()) }
    // An empty cap string is the "no cap" choice named in the field's label.
    val tope = remember { mutableStateOf(t?.topeDiario?.toString() ?: "") }

    // Dismissing by tapping outside runs cerrar and discards edits.
    AlertDialog(
        onDismissRequest = cerrar,
        title = { Text(if (t == null) "Nueva tarifa" else "Editar tarifa") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The name is trimmed only when saving; a blank name keeps Guardar disabled.
                OutlinedTextField(nombre.value, { nombre.value = it }, label = { Text("Nombre (ej: Hora auto)") }, singleLine = true)
                // Section title for the modality chips.
                Text("Modalidad", color = Color.Gray, fontSize = 13.sp)
                // The modality chips wrap onto more lines on narrow screens.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The left value of each pair is the stored modality: "hora", "dia" or "fija".
                    // The card and the visibility checks below compare against these exact
                    // strings.
                    listOf("hora" to "Por hora", "dia" to "Día completo", "fija" to "Monto fijo").forEach { (v, etq) ->
                        Chip(etq, modalidad.value == v, { modalidad.value = v })
                    }
                }
                // Section title for the vehicle chips.
                Text("Vehículo", color = Color.Gray, fontSize = 13.sp)
                // The vehicle chips wrap onto more lines on narrow screens.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Chip("Todos", tipo.value == null, { tipo.value = null })
                    // One chip per vehicle type of the current parking lot; selecting one stores
                    // its exact name.
                    tipos.forEach { tv -> Chip(tv, tipo.value == tv) { tipo.value = tv } }
                }
                // Only the label changes with the modality; the amount is always sent as monto.
                Num(monto.value, { monto.value = it }, when (modalidad.value) {
                    "hora" -> "Precio por hora"; "dia" -> "Precio por día"; else -> "Monto fijo"
                })
                // Hidden for "fija". Hidden fields keep their last text and are still written into
                // the JSON on save.
                if (modalidad.value != "fija") Num(gracia.value, { gracia.value = it }, "Minutos de gracia (sin cobro)", permitirDecimal = false)
                // Fraction and cap apply only to the hourly modality.
                if (modalidad.value == "hora") {
                    // Whole minutes only. On save a blank value becomes 60 and the result is
                    // clamped to 1..60, so "90" is saved as 60 and "0" as 1.
                    Num(fraccion.value, { fraccion.value = it }, "Después de la 1ª hora, cobrar cada… (min)", permitirDecimal = false)
                    // Sent as the raw string; decimals are allowed by Num.
                    Num(tope.value, { tope.value = it }, "Tope por día (vacío = sin tope)")
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                guardar(
                    JSONObject()
                        .put("id", t?.id ?: "")
                        .put("nombre", nombre.value.trim())
                        .put("tipo_vehiculo", tipo.value ?: "")
                        .put("modalidad", modalidad.value)
                        .put("monto", monto.value.toDouble())
                        .put("gracia_min", gracia.value.toIntOrNull() ?: 0)
                        .put("fraccion_min", (fraccion.value.toIntOrNull() ?: 60).coerceIn(1, 60))
                        .put("tope_diario", tope.value)
                        .put("orden", t?.orden ?: 0),
                )
            }, enabled = nombre.value.isNotBlank() && monto.value.toDoubleOrNull() != null) { Text("Guardar") }
        },
        dismissButton = {
            Row {
                // Shown only when editing. It sends the tariff's stored values plus activa false,
                // leaving out grace, fraction, cap and order, and it ignores any unsaved edits in
                // the form.
                if (t != null) TextButton(onClick = {
                    guardar(JSONObject().put("id", t.id).put("nombre", t.nombre).put("tipo_vehiculo", t.tipoVehiculo ?: "").put("modalidad", t.modalidad).put("monto", t.monto).put("activa", false))
                }) { Text("Desactivar") }
                // Cancel closes the dialog without calling guardar.
                TextButton(onClick = cerrar) { Text("Cancelar") }
            }
        },
    )
}

// State readers used by the tariff dialog.
private fun tarifaValue71(state: MutableState<String>): String = state.value

/**
 * Reading value inside composition subscribes the caller to later changes of this state.
 */
internal fun tarifaValue74(state: MutableState<String>): String = state.value

/**
 * Same reader as the one above, for another dialog field.
 */
internal fun tarifaValue77(state: MutableState<String>): String = state.value

private fun tarifaValue80(state: MutableState<String>): String = state.value

private fun tarifaValue83(state: MutableState<String>): String = state.value

private fun tarifaValue86(state: MutableState<String>): String = state.value

/**
 * The last of the identical tariff-field readers.
 */
private fun tarifaValue89(state: MutableState<String>): String = state.value

/**
 * Stateless field: the caller holds the text and gets every edit back through onCambio, already
 * filtered, so its state never holds characters this field rejects.
 */
@Composable
private fun Num(
    s: String,
    onCambio: (String) -> Unit,
    etiqueta: String,
    permitirDecimal: Boolean = true,
) {
    // A decimal keypad when decimals are allowed, a digits-only keypad otherwise; the keypad only
    // suggests, and the filter below is what enforces it.
    val keyboardOptions = KeyboardOptions(
        keyboardType = if (permitirDecimal) KeyboardType.Decimal else KeyboardType.Number
    )
    OutlinedTextField(
        value = s,
        onValueChange = { raw ->
            // Keep only digits (and '.' when decimals are allowed), at most 9 characters.
            onCambio(raw.filter { c -> Character.isDigit(c) || (permitirDecimal && c == '.') }.take(9))
        },
        label = { Text(etiqueta) },
        keyboardOptions = keyboardOptions,
        singleLine = true,
    )
}

/**
 * Lists the accounts and lets you add accounts, activate or deactivate them or change their
 * passwords. Every repo call passes codigo along, and the account limit comes from the session's subscription.
 */
@Composable
private fun Usuarios(vm: AppVM, codigo: String) {
    // Filled by usuariosCargarLista; as a snapshot list, changes to it recompose the rows.
    val usuarios = remember { mutableStateListOf<UsuarioTurno>() }
    // Bumping tick re-runs the LaunchedEffect below, which reloads the list. It is bumped after a
    // create and is also handed to UsuariosActivarAccion.
    val tick = remember { mutableStateOf(0) }
    // Opens the create-account dialog.
    val agregando = remember { mutableStateOf(false) }
    // Cambio de contraseña: trabajador al que se le cambia.
    val cambiando = remember { mutableStateOf<UsuarioTurno?>(null) }
    // La sesión decide el máximo de cuentas.
    val sesionEstado = vm.repo.sesion.collectAsState()
    // Delegate over the same State that UsuariosLimiteLambda receives directly.
    val sesion by sesionEstado
    // Runs once on entry and again for each new tick value; the load goes through vm.ejecutar like
    // the writes do.
    LaunchedEffect(tick.value) { vm.ejecutar { usuariosCargarLista(vm, usuarios) } }
    // Null means no limit: the add button stays enabled.
    val tope = sesion?.suscripcion?.maxTurnos
    // The account rows, the add button and the limit notice share one scrolling list.
    LazyColumn(Modifier.padding(horizontal = 16.dp)) {
        // Rows have no key, so each row's menu flag follows its position if the list reorders.
        items(usuarios) { u ->
            var menu by remember { mutableStateOf(false) }
            // One row per account: its label plus an actions menu.
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Shows the login name, the display name and an "(inactivo)" mark for disabled
                // accounts.
                Text("• ${u.usuario} · ${u.nombre}${if (u.activo) "" else " (inactivo)"}", Modifier.weight(1f))
                // The Box anchors the dropdown to the menu button.
                Box {
                    // Opens this row's action menu.
                    IconButton({ menu = true }) { Icon(Icons.Default.MoreVert, contentDescription = "Acciones") }
                    // Tapping outside closes the menu without an action.
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // The menu closes before the action runs.
                        DropdownMenuItem(text = { Text("Cambiar contraseña", style = labelStyle()) },
                            leadingIcon = { Icon(Icons.Default.Lock, null) },
                            onClick = { menu = false; UsuariosClaveAccion(u, cambiando)() })
                            // The label follows the current status, so one item toggles either
                            // way.
                            DropdownMenuItem(text = { Text(if (u.activo) "Desactivar" else "Activar", style = labelStyle()) },
                                leadingIcon = { Icon(Icons.Default.Delete, null) },
                                onClick = { menu = false; UsuariosActivarAccion(vm, codigo, u, tick)(!u.activo) })
                    }
                }
            }
        }
        // Gap between the account rows and the add button.
        item { Spacer(Modifier.height(8.dp)) }
        // The add button stays enabled while the account count is below the limit.
        item {
            // With tope 3 and three accounts listed, llenos is true and the button is disabled
            // with "(3/3)"; with tope null it is never full.
            val llenos = tope != null && usuarios.size >= tope
            // The button only opens the dialog; the limit is checked again wherever crearUsuario
            // handles the request.
            Button(onClick = { agregando.value = true }, enabled = !llenos, modifier = Modifier.fillMaxWidth()) {
                // Shows the count against the limit only when a limit exists.
                Text(if (tope == null) "Agregar cuenta" else "Agregar cuenta (${usuarios.size}/$tope)", style = labelStyle())
            }
        }
        // Receives the limit and the live session state for the notice under the button.
        item { UsuariosLimiteLambda(tope, sesionEstado)() }
    }

    // The field states are remembered inside this branch, so they are discarded when the dialog
    // closes and each opening starts empty.
    if (agregando.value) {
        // Login name field state.
        val cu = remember { mutableStateOf("") }
        // Display name field state.
        val cn = remember { mutableStateOf("") }
        // Password field state.
        val cp = remember { mutableStateOf("") }
        // Dialog for creating an account.
        AlertDialog(
            onDismissRequest = { agregando.value = false },
            confirmButton = {
                TextButton(onClick = {
                    vm.ejecutar {
                        // Arguments go in the order code, login, display name, password, which
                        // differs from the on-screen order of name first.
                        vm.repo.crearUsuario(codigo, cu.value, cn.value, cp.value)
                        // Runs only if crearUsuario returned normally, so a failure leaves the
                        // dialog open with its input.
                        agregando.value = false
                        // Triggers the reload of the account list.
                        tick.value++
                    }
                }) { Text("Crear") }
            },
            dismissButton = { TextButton(onClick = { agregando.value = false }) { Text("Cancelar") } },
            title = { Text("Agregar cuenta", style = MaterialTheme.typography.titleLarge) },
            text = { Column {
                // Display name, with no filtering.
                OutlinedTextField(cn.value, { cn.value = it }, label = { Text("Nombre") }, singleLine = true)
                // Usuario en minúsculas, solo letras, dígitos y "._-".
                OutlinedTextField(cu.value,
                    { valor ->
                        cu.value = valor
                            .lowercase()
                            .filter { c -> c.isLetterOrDigit() || c == '.' || c == '_' || c == '-' }
                    },
                    label = { Text("Usuario") }, singleLine = true)
                // The password is typed in plain text, so it can be read back to the worker.
                OutlinedTextField(cp.value, { cp.value = it }, label = { Text("Contraseña (mín. 6)") }, singleLine = true)
                // Reminder shown under the fields.
                Text("Anote el usuario y la contraseña y entrégueselos al trabajador.",
                    color = Color.Gray, fontSize = 12.sp)
            } }
        )
    }

    // Cambiar contraseña: sin pedir la actual ni confirmación.
    val cuenta = cambiando.value
    // The dialog is present for as long as an account is being changed; its state is read once
    // into cuenta.
    if (cuenta != null) {
        // Remembered inside the branch, so the new password starts empty each time the dialog
        // opens.
        val nueva = remember { mutableStateOf("") }
        // Dialog for setting an account's new password.
        AlertDialog(
            onDismissRequest = { cambiando.value = null },
            title = { Text("Nueva contraseña para ${cuenta.usuario}") },
            text = {
                OutlinedTextField(nueva.value, { nueva.value = it },
                    label = { Text("Mínimo 6 caracteres") }, singleLine = true)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.ejecutar {
                            // Passes the account id, null as the third argument and the new
                            // password; the dialog closes only after the call returns.
                            vm.repo.editarUsuario(codigo, cuenta.id, null, nueva.value)
                            cambiando.value = null
                        }
                    },
                    enabled = nueva.value.length >= 6
                ) { Text("Guardar") }
            },
            dismissButton = { TextButton(onClick = { cambiando.value = null }) { Text("Cancelar") } }
        )
    }
}

/**
 * Owner-only form for changing the access code. Both fields keep at most 8 digits. The button is
 * enabled when the new code has 4 or more digits and both entries match, and the result message
 * goes to vm.aviso.
 */
@Composable
private fun CambiarCodigo(vm: AppVM, codigoActual: String) {
    // First entry of the new code.
    var nuevo by remember { mutableStateOf("") }
    // Confirmation entry.
    var repetir by remember { mutableStateOf("") }

    // Explanation text, two masked digit fields and the save button, padded 16 dp.
    Column(Modifier.padding(16.dp)) {
        // Explains what the code protects.
        Text(
            "El código protege tarifas, abonados, descuentos, anulaciones y usuarios. Solo el dueño puede cambiarlo.",
            fontSize = 13.sp
        )
        // Non-digits are dropped and input stops at 8 digits: "12a34567890" becomes "12345678".
        OutlinedTextField(
            value = nuevo,
            onValueChange = { nuevo = it.filter { c -> c.isDigit() }.take(8) },
            label = { Text("Nuevo código (4-8 dígitos)") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
        )
        // Filtered the same way as the first field, so a match compares two digit strings.
        OutlinedTextField(
            value = repetir,
            onValueChange = { repetir = it.filter { c -> c.isDigit() }.take(8) },
            label = { Text("Repetir código") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
        )
        // Gap above the save button.
        Spacer(Modifier.height(12.dp))
        // Recomputed on every recomposition from the two fields.
        val codigosCoinciden = nuevo == repetir
        // "12345" against "1234" gives valido false, so the button stays disabled.
        val valido = nuevo.length >= 4 && codigosCoinciden
        // Runs the change through vm.ejecutar.
        Button(
            onClick = {
                vm.ejecutar {
                    // Checks again at click time and builds the same kind of reply, so every
                    // branch yields an r with a mensaje.
                    val r = if (nuevo.length < 4) {
                        // Under 4 digits.
                        AuthRespuesta(false, "El código debe tener mínimo 4 dígitos.")
                    } else if (nuevo != repetir) {
                        // The two entries differ.
                        AuthRespuesta(false, "Los códigos no coinciden.")
                    } else {
                        // The current code is sent along with the new one; the reply is used like
                        // the local ones.
                        vm.cambiarCodigoAccesoDueno(codigoActual, nuevo)
                    }
                    // The message is shown whether the change succeeded or not.
                    vm.aviso.value = r.mensaje
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = valido
        ) { Text("Guardar código") }
    }
}

// The parqueo data form: its text fields and the save button that runs the update.
@Composable
private fun DatosParqueo(vm: AppVM, codigo: String) {
    // Nothing is drawn when there is no current parking lot. The fields below are seeded once from
    // it and are not re-seeded if the repository later returns a different one.
    val parqueo = vm.repo.parqueoActual() ?: return
    // Name, seeded from the current parking lot.
    var nombre by remember { mutableStateOf(parqueo.nombre) }
    // Address, seeded from the current parking lot.
    var direccion by remember { mutableStateOf(parqueo.direccion) }
    // Phone number, seeded from the current parking lot.
    var telefono by remember { mutableStateOf(parqueo.telefono) }
    // Kept as text so the field can be empty while typing.
    var capacidad by remember { mutableStateOf(parqueo.capacidad.toString()) }
    // Ticket header text.
    var encabezado by remember { mutableStateOf(parqueo.encabezado) }
    // Ticket footer text.
    var pie by remember { mutableStateOf(parqueo.pie) }
    // Edited as one comma-separated string and split again on save.
    var tipos by remember { mutableStateOf(parqueo.tipos.joinToString(", ")) }

    // Scrolls as one column, so the form works on short screens.
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        // Name of the parking lot.
        OutlinedTextField(nombre, { nombre = it }, label = { Text("Nombre del parqueo") },
            modifier = Modifier.fillMaxWidth())
        // Address.
        OutlinedTextField(direccion, { direccion = it }, label = { Text("Dirección") },
            modifier = Modifier.fillMaxWidth())
        // Phone keypad; the text is not filtered.
        OutlinedTextField(telefono, { telefono = it }, label = { Text("Celular") },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
        // Digits only, at most 5, so the value fits easily in an Int.
        OutlinedTextField(capacidad, { capacidad = it.filter { c -> c.isDigit() }.take(5) },
            label = { Text("Capacidad total") }, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        // Free text, split on commas when saving.
        OutlinedTextField(tipos, { tipos = it }, label = { Text("Tipos de vehiculo (separados por coma)") },
            modifier = Modifier.fillMaxWidth())
        // Header printed on the ticket.
        OutlinedTextField(encabezado, { encabezado = it }, label = { Text("Encabezado del cupon") },
            modifier = Modifier.fillMaxWidth())
        // Footer printed on the ticket.
        OutlinedTextField(pie, { pie = it }, label = { Text("Pie del cupon") },
            modifier = Modifier.fillMaxWidth())
        // Gap above the save button.
        Spacer(Modifier.height(12.dp))
        // Saves through vm.ejecutar.
        Button(onClick = {
            vm.ejecutar {
                // A blank capacity keeps the stored one. "Carro, Moto, ,Camión" splits and trims
                // to ["Carro", "Moto", "Camión"], with the empty piece dropped.
                val limpio = parqueo.copy(
                    nombre = nombre, direccion = direccion, telefono = telefono,
                    capacidad = capacidad.toIntOrNull() ?: parqueo.capacidad,
                    tipos = tipos.split(",").map { it.trim() }.filter { it.isNotEmpty() },
                    encabezado = encabezado, pie = pie
                )
                // Only the JSON is sent; the repository keys differ from the model's field names
                // (ticket_encabezado, ticket_pie, tipos_vehiculo).
                vm.repo.guardarParqueo(codigo, JSONObject().put("nombre", limpio.nombre).put("direccion", limpio.direccion)
                    .put("telefono", limpio.telefono).put("capacidad", limpio.capacidad)
                    .put("ticket_encabezado", limpio.encabezado).put("ticket_pie", limpio.pie)
                    .put("tipos_vehiculo", JSONArray(limpio.tipos)))
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Guardar datos del parqueo") }
    }
}

// Subscriber list, with a dialog to add a new subscriber.
@Composable
private fun Abonados(vm: AppVM, codigo: String) {
    // Subscriptions from the repository flow; removals and additions show up when that flow emits.
    val ab by vm.repo.abonos.collectAsState()
    // Same "RD$" fallback as the tariff tab.
    val moneda = vm.repo.parqueoActual()?.moneda ?: "RD$"
    // Opens the add dialog.
    var show by remember { mutableStateOf(false) }
    // LocalDate.toString gives the ISO year-month-day form in the zone ZONA_RD.
    val hoy = LocalDate.now(ZONA_RD).toString()
    // One scrolling list for the empty notice, the subscription cards and the add button.
    LazyColumn(Modifier.padding(horizontal = 16.dp)) {
        // The placeholder is an extra item before the (empty) keyed items.
        if (ab.isEmpty()) item { Text("Sin abonos", color = Color.Gray) }
        // Cards are keyed by subscription id.
        items(ab, key = { it.id }) { a ->
            Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) { Column(Modifier.padding(12.dp)) {
                // Compares strings, which follows calendar order only while hasta uses the same
                // ISO form as hoy; an end date equal to today still counts as active.
                Row { Text(a.placa, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)); Text(if (a.hasta >= hoy) "activo" else "expirado", color = if (a.hasta >= hoy) Color(0xFF2e7d32) else Color.Red) }
                // A missing or blank client shows as "—".
                Text(buildString { append(a.cliente.orEmpty().ifBlank { "—" }); append(" · "); append(a.periodo); append(" · "); append(Ticket.dinero(moneda, a.monto)) }, fontSize = 13.sp)
                // The start and end dates are shown as stored.
                Text(buildString { append("Inicio "); append(a.desde); append(" · Vence "); append(a.hasta) }, color = Color.Gray, fontSize = 12.sp)
                // Removes at once with no confirmation, passing the code for authorization.
                OutlinedButton({ vm.eliminarAbono(a, codigo) }) { Text("Eliminar") }
            } }
        }
        // Opens the add dialog.
        item { Button({ show = true }, Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("Agregar abonado") } }
    }
    // Dialog for adding a subscriber.
    if (show) {
        // Remembered inside the branch, so every opening starts with empty fields and "mensual".
        var placa by remember { mutableStateOf("") }; var cliente by remember { mutableStateOf("") }
        // Phone, period and amount fields, reset in the same way on each opening.
        var telefono by remember { mutableStateOf("") }; var periodo by remember { mutableStateOf("mensual") }; var monto by remember { mutableStateOf("") }
        // The dialog closes right after agregarAbono is called, whatever its outcome. A blank or
        // unparseable amount is sent as 0.0, and only a blank plate disables the button.
        AlertDialog({ show = false }, confirmButton = { Button({ vm.agregarAbono(placa, cliente, telefono, periodo, monto.toDoubleOrNull() ?: 0.0, codigo); show = false }, enabled = placa.isNotBlank()) { Text("Agregar") } }, dismissButton = { TextButton({ show = false }) { Text("Cancelar") } },
            title = { Text("Agregar abonado") },
            text = { Column {
                // Upper-cases and keeps letters and digits only: "ab-123 c" becomes "AB123C".
                OutlinedTextField(placa, { placa = it.uppercase().filter { ch -> ch.isLetterOrDigit() } }, label = { Text("Placa") }, singleLine = true)
                // Client name, with no filtering.
                OutlinedTextField(cliente, { cliente = it }, label = { Text("Cliente") }, singleLine = true)
                // Phone keypad; the text is not filtered.
                OutlinedTextField(telefono, { telefono = it }, label = { Text("Teléfono") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                // Stores "mensual" or "anual"; the start date is not asked for.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) { listOf("mensual" to "Mensual", "anual" to "Anual").forEach { (k, l) -> FilterChip(periodo == k, { periodo = k }, label = { Text(l) }) } }
                // Decimal amount, at most 9 characters.
                Num(monto, { monto = it }, "Monto cobrado")
                // States that the subscription starts today.
                Text("Empieza hoy.", color = Color.Gray, fontSize = 12.sp)
            } })
    }
}

/**
 * Printer setup screen. It asks for Bluetooth permission, lists paired devices with likely
 * printers first, stores the chosen device and paper width in the repository, and can connect or
 * print a test page. connectedMac tracks the live link and printerMac the choice, and the card
 * reads "Conectada" only when they match.
 */
@Composable
fun ImpresoraPantalla(vm: AppVM, m: Modifier) {
    // Used for permission checks and to open the system settings.
    val context = LocalContext.current
    // Scope tied to this screen, for the connect and test jobs.
    val scope = rememberCoroutineScope()
    // Paired devices, filled after permission is granted and on each refresh.
    var devices by remember { mutableStateOf<List<DispositivoImpresora>>(emptyList()) }
    // Seeded from the stored choice when the screen opens.
    var printerMac by remember { mutableStateOf(vm.repo.impresoraMac) }
    // Seeded from the stored paper width.
    var paper80 by remember { mutableStateOf(vm.repo.papel80) }
    // Checked once when the screen enters composition.
    var hasPermission by remember { mutableStateOf(vm.impresora.tienePermisos()) }
    val permLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            hasPermission = vm.impresora.permisosRequeridos().all {
                // Compares each result with PERMISSION_GRANTED.
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }
        }
    // Last message shown under the state line; blank hides it.
    var status by remember { mutableStateOf("") }
    // true while a connect or test job runs; it disables both buttons.
    var busy by remember { mutableStateOf(false) }
    // Estado real de la conexión.
    var connectedMac by remember { mutableStateOf<String?>(vm.impresora.dispositivoConectado?.address) }

    // Runs the device listing off the main thread.
    suspend fun cargar(vm: AppVM): List<DispositivoImpresora> = withContext(Dispatchers.IO) {
        // Delegates to cargarImpresoras.
        cargarImpresoras(vm)
    }

    // Loads once permission is known to be granted, whether at start or after the launcher
    // returns.
    LaunchedEffect(hasPermission) { if (hasPermission) devices = cargar(vm) }

    // The bar is followed by a scrolling column of controls.
    Column(m.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The subtitle says the choice is kept on this phone.
        Barra("Impresora", "Se guarda solo en este teléfono", onAtras = { vm.atras() })
        // Everything below the bar scrolls.
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
            // Without permission, only the request is shown.
            if (!hasPermission) {
                // Explains why Bluetooth permission is needed.
                Text("AlroZa necesita permiso de Bluetooth para imprimir.")
                // Asks for every permission the printer helper lists.
                Button(onClick = {
                    permLauncher.launch(vm.impresora.permisosRequeridos().toTypedArray())
                }) { Text("Permitir Bluetooth") }
                // Leaves the Column's content, so none of the controls below are composed without
                // permission.
                return@Column
            }

            // A link to some other device does not count as connected to the choice.
            val isConnected = connectedMac != null && connectedMac == printerMac

            // Estado real: "Conectada" SOLO si la conexión viva apunta a la elegida.
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color(if (isConnected) 0xFFE8F5E9 else 0xFFFFF3E0)),
            ) {
                // Connection state and the last message.
                Column(Modifier.padding(12.dp)) {
                    // One line for the three states: connected, nothing chosen, or chosen but not
                    // linked.
                    Text(
                        when {
                            // A null stored name leaves the text after the colon empty.
                            isConnected -> "✔ Conectada: ${vm.repo.impresoraNombre ?: ""}"
                            // No printer has been chosen.
                            printerMac == null -> "Ninguna impresora elegida"
                            else -> "Elegida: ${vm.repo.impresoraNombre ?: printerMac} · sin conectar"
                        },
                        fontWeight = FontWeight.Bold,
                    )
                    // Shown only while there is a message.
                    if (status.isNotBlank()) Text(status, fontSize = 13.sp)
                }
            }
            // Gap above the Conectar button.
            Spacer(Modifier.height(10.dp))
            // Clicks are only possible with a choice and no job running, which keeps printerMac
            // non-null for the !! below.
            Button(
                enabled = printerMac != null && !busy,
                onClick = {
                    busy = true
                    scope.launch {
                        // The connect runs on Dispatchers.IO, and the result callbacks run back on
                        // the scope's thread.
                        runCatching { withContext(Dispatchers.IO) {
                            // runCatching turns a throw from conectar into the failure onFailure
                            // inspects.
                            vm.impresora.conectar(printerMac!!)
                        } }.onSuccess {
                            // Marks the chosen device as the live link, which turns the card
                            // green.
                            connectedMac = printerMac
                            // Reports the MAC that was linked.
                            status = "Conectada a ${printerMac!!}"
                            // Shows a short confirmation.
                            vm.toast("Impresora lista ✔")
                        }.onFailure {
                            connectedMac = null
                            // Uses the exception's message, or a fixed text when it has none.
                            status = it.message ?: "No se pudo conectar"
                        }
                        // Runs after either callback, so the buttons come back on both paths.
                        busy = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Conectar") }
            // Test page: disconnect, connect, print, disconnect, all in one IO block; a failure at
            // any step skips the rest and goes to onFailure.
            OutlinedButton(
                enabled = printerMac != null && !busy,
                onClick = {
                    busy = true
                    scope.launch {
                        // Closes any open link first, so conectar always opens a fresh link to the
                        // chosen device. The link is closed again after the test page.
                        runCatching { withContext(Dispatchers.IO) {
                            vm.impresora.desconectar()
                            vm.impresora.conectar(printerMac!!)
                            vm.imprimirPrueba(printerMac!!)
                            vm.impresora.desconectar()
                        } }.onSuccess {
                            connectedMac = printerMac
                            status = "Hoja de prueba enviada (y cerrada)"
                            vm.toast("Hoja de prueba enviada ✔")
                        }.onFailure {
                            // Any failure in the sequence clears the live link.
                            connectedMac = null
                            // Uses the exception's message, or a fixed text when it has none.
                            status = it.message ?: "Error de prueba"
                        }
                        // Re-enables the buttons after either path.
                        busy = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Imprimir hoja de prueba") }

            // Gap above the paper options.
            Spacer(Modifier.height(12.dp))
            // Label and the two paper-width chips on one row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label takes the space left of the chips.
                Text("Papel", modifier = Modifier.weight(1f))
                // Each chip saves at once and keeps the stored device and name, changing only the
                // width.
                FilterChip(
                    selected = !paper80,
                    onClick = { paper80 = false; vm.repo.guardarImpresora(vm.repo.impresoraMac, vm.repo.impresoraNombre, false) },
                    label = { Text("58 mm") },
                )
                // Gap between the two chips.
                Spacer(Modifier.padding(4.dp))
                // Selects the 80 mm width.
                FilterChip(
                    selected = paper80,
                    onClick = { paper80 = true; vm.repo.guardarImpresora(vm.repo.impresoraMac, vm.repo.impresoraNombre, true) },
                    label = { Text("80 mm") },
                )
            }

            // Gap above the device list.
            Spacer(Modifier.height(12.dp))
            // Heading for the device list.
            Text("Elija la impresora (las que parecen impresoras salen primero):",
                color = Color.Gray, fontSize = 13.sp)
            // Shown when the listing returned nothing, including before the first load finishes.
            if (devices.isEmpty()) {
                // Points to the pairing button below.
                Text("No hay dispositivos emparejados. Toque «Emparejar en Bluetooth» " +
                        "(la clave suele ser 0000 o 1234).", color = Rojo)
            }
            // One clickable row per paired device.
            devices.forEach { d ->
                Row(
                    Modifier.fillMaxWidth()
                        .clickable {
                            // Choosing only stores the device; it does not connect, so
                            // connectedMac keeps its old value.
                            printerMac = d.mac
                            // Keeps the paper width already stored in the repository.
                            vm.repo.guardarImpresora(d.mac, d.nombre, vm.repo.papel80)
                            // Haptic confirmation of the choice.
                            vm.vibrar()
                            // Tells the user to press Conectar.
                            status = "Elegida ${d.nombre} — toque Conectar para probarla"
                        }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Name on top, MAC below.
                    Column(Modifier.weight(1f)) {
                        // Device name.
                        Text(d.nombre, fontWeight = FontWeight.Bold)
                        // Device MAC address.
                        Text(d.mac, color = Color.Gray, fontSize = 12.sp)
                    }
                    // Marks the chosen row.
                    if (printerMac == d.mac) Icon(Icons.Default.CheckCircle, null, tint = Verde)
                }
                // Divider under each row.
                HorizontalDivider()
            }
            // Pairing and refresh actions.
            Row(verticalAlignment = Alignment.Top) {
                // Opens the system Bluetooth screen; the list is not reloaded on return, so
                // Refrescar is needed.
                TextButton(onClick = {
                    context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                }) { Text("Emparejar en Bluetooth") }
                // Reloads the device list.
                TextButton(onClick = {
                    scope.launch {
                        // The reload goes through cargar, so it runs on Dispatchers.IO.
                        devices = cargar(vm)
                    }
                }) { Text("Refrescar") }
            }
        }
    }
}

/**
 * Returns the current device list; reading it in composition subscribes the caller.
 */
private fun dispositivos(estado: MutableState<List<DispositivoImpresora>>) = estado.value

/**
 * Returns the chosen MAC, or null when none is chosen.
 */
private fun mac(estado: MutableState<String?>) = estado.value

/**
 * Returns the paper width flag.
 */
private fun papel80(estado: MutableState<Boolean>) = estado.value

/**
 * Writes through the state object, so composables that read it recompose.
 */
private fun setPapel80(estado: MutableState<Boolean>, valor: Boolean) {
    estado.value = valor
}

/**
 * Returns the blocked flag.
 */
private fun bloqueado(estado: MutableState<Boolean>) = estado.value

/**
 * Sets the blocked flag.
 */
private fun setBloqueado(estado: MutableState<Boolean>, valor: Boolean) {
    estado.value = valor
}

/**
 * Returns the current message.
 */
private fun estado(estado: MutableState<String>) = estado.value

/**
 * Returns the busy flag.
 */
private fun ocupado(estado: MutableState<Boolean>) = estado.value

/**
 * Sets the busy flag, which composables reading it use to enable or disable actions.
 */
private fun setOcupado(estado: MutableState<Boolean>, valor: Boolean) {
    estado.value = valor
}

/**
 * Returns the current message.
 */
private fun mensaje(estado: MutableState<String>) = estado.value

// Paired devices, thermal printers first.
private suspend fun cargarImpresoras(vm: AppVM): List<DispositivoImpresora> =
    vm.impresora.listarTodosEmparejados().sortedBy {
        // sortedBy is stable, so [A, Printer1, B, Printer2] becomes [Printer1, Printer2, A, B],
        // keeping the paired order within each group.
        if (vm.impresora.esImpresoraTermica(it.nombre)) 0 else 1
    }

/**
 * Asks the launcher for every permission the printer helper lists.
 */
private fun solicitarPermisos(launcher: ManagedActivityResultLauncher<Array<String>, *>, vm: AppVM) {
    // The list is converted to the array the contract expects.
    launcher.launch(vm.impresora.permisosRequeridos().toTypedArray())
}

/**
 * Connects to the MAC held in mac and refreshes the list. The busy flag is set before the launch
 * and cleared after either outcome.
 */
private fun conectarImpresora(
    scope: CoroutineScope,
    mac: MutableState<String?>,
    ocupado: MutableState<Boolean>,
    estado: MutableState<String>,
    vm: AppVM,
    dispositivos: MutableState<List<DispositivoImpresora>>
) {
    // With no chosen device nothing happens and busy is left unchanged.
    val dir = mac.value ?: return
    // Blocks other actions while the job runs.
    setOcupado(ocupado, true)
    // Shows progress before the job starts.
    setEstado(estado, "Conectando…")
    // Runs in the scope's context, because there is no withContext here.
    scope.launch {
        // Connects first, then refreshes the list.
        try {
            // Opens the link to the chosen MAC.
            vm.impresora.conectar(dir)
            // Reached only if conectar returned.
            dispositivos.value = cargarImpresoras(vm)
            // Reports the device as found.
            setEstado(estado, "Impresora detectada")
        } catch (_: Exception) {
            // Reports a failed connect.
            setEstado(estado, "No conectó")
        }
        // Reached after the try or the catch, so busy is cleared on both paths.
        setOcupado(ocupado, false)
    }
}

/**
 * Prints a test page on the chosen device, then reloads the list. primerInicio is set to false
 * only when the print succeeds.
 */
private fun imprimirPrueba(
    scope: CoroutineScope,
    mac: MutableState<String?>,
    ocupado: MutableState<Boolean>,
    estado: MutableState<String>,
    vm: AppVM,
    dispositivos: MutableState<List<DispositivoImpresora>>,
    primerInicio: MutableState<Boolean>
) {
    // With no chosen device nothing happens.
    val dir = mac.value ?: return
    // Blocks other actions during the print.
    setOcupado(ocupado, true)
    // Shows progress before the print starts.
    setEstado(estado, "Imprimiendo prueba…")
    // Runs in the scope's context.
    scope.launch {
        // Prints, refreshes, then updates the flags.
        try {
            // Sends the test page to the chosen MAC.
            vm.imprimirPrueba(dir)
            // Refreshes the device list.
            dispositivos.value = cargarImpresoras(vm)
            // Cleared only after a successful print.
            primerInicio.value = false
            // Reports success.
            setEstado(estado, "Prueba impresa")
        } catch (_: Exception) {
            // Reports a failed print.
            setEstado(estado, "Error de impresión")
        }
        // Clears busy after either outcome.
        setOcupado(ocupado, false)
    }
}

/**
 * Updates the screen state and the stored setting together so they stay in step.
 */
private fun desactivarPapel80(vm: AppVM, papel80: MutableState<Boolean>) {
    // Updates the screen state.
    setPapel80(papel80, false)
    // Saves the setting.
    vm.repo.papel80 = false
}

/**
 * The same as above for the 80 mm width.
 */
private fun activarPapel80(vm: AppVM, papel80: MutableState<Boolean>) {
    // Updates the screen state.
    setPapel80(papel80, true)
    // Saves the setting.
    vm.repo.papel80 = true
}

/**
 * Stores the choice on screen and in the repository, and clears the message; it neither connects
 * nor vibrates.
 */
private fun seleccionarImpresora(
    disp: DispositivoImpresora,
    vm: AppVM,
    mac: MutableState<String?>,
    estado: MutableState<String>
) {
    // Updates the chosen MAC on screen.
    mac.value = disp.mac
    // Stores the MAC in the repository.
    vm.repo.impresoraMac = disp.mac
    // Stores the name in the repository.
    vm.repo.impresoraNombre = disp.nombre
    // Clears the message.
    setEstado(estado, "")
}

/**
 * Reloads the paired devices in the given scope.
 */
private fun recargarImpresoras(
    scope: CoroutineScope,
    vm: AppVM,
    dispositivosEmparejados: MutableState<List<DispositivoImpresora>>
) {
    // Runs in the scope's context.
    scope.launch {
        // Replaces the list once loading finishes.
        dispositivosEmparejados.value = cargarImpresoras(vm)
    }
}

/**
 * Returns the current session.
 */
private fun sesion(sesionLocal: State<Sesion>) = sesionLocal.value

/**
 * Writes through the state object; composables reading it recompose.
 */
private fun datosCampo16(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Same write helper, for another parking-lot field.
 */
private fun datosCampo19(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Same write helper, for another field.
 */
private fun datosCampo22(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Same write helper, for another field.
 */
private fun datosCampo25(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Same write helper, for another field.
 */
private fun datosCampo28(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Same write helper, for another field.
 */
private fun datosCampo31(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Last parking-lot field setter.
 */
private fun datosCampo34(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Returns the current tariff list.
 */
private fun tarifas(estado: State<List<Tarifa>>) = estado.value

/**
 * Setting null closes the tariff dialog where editar is read; setting a tariff opens it in edit
 * mode.
 */
private fun setTarifaSeleccionada(estado: MutableState<Tarifa?>, valor: Tarifa?) {
    estado.value = valor
}

/**
 * Writes one tariff form field.
 */
private fun tarifaCampo72(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Writes another tariff form field.
 */
private fun tarifaCampo75(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Writes another tariff form field.
 */
private fun tarifaCampo78(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Writes another tariff form field.
 */
private fun tarifaCampo81(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Writes another tariff form field.
 */
private fun setTarifaCampo84(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Writes another tariff form field.
 */
private fun setTarifaCampo87(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Last tariff field setter.
 */
private fun setTarifaCampo90(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Returns the current subscription list.
 */
private fun abonados(estado: State<List<Abono>>) = estado.value

/**
 * Writes a subscriber field.
 */
private fun setAbonadoCampo106(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Writes another subscriber field.
 */
private fun setAbonadoCampo109(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Writes another subscriber field.
 */
private fun setAbonadoCampo112(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Writes another subscriber field.
 */
private fun abonadoCampo115(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Last subscriber field setter.
 */
private fun setAbonadoCampo118(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Writing null closes the password dialog where cambiando is read.
 */
private fun setUsuarioTurno(estado: MutableState<UsuarioTurno?>, valor: UsuarioTurno?) {
    estado.value = valor
}

/**
 * Returns the session value, like sesion above.
 */
private fun sesionLocal(estado: State<Sesion>) = estado.value

/**
 * Writes an account field.
 */
private fun setUsuarioCampo140(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Writes another account field.
 */
private fun setUsuarioCampo143(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Writes another account field.
 */
private fun setUsuarioCampo146(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Last account field setter.
 */
private fun setUsuarioCampo151(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Writes a code field.
 */
private fun setCodigoCampo158(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Writes the other code field.
 */
private fun setCodigoCampo161(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Replaces the whole device list.
 */
private fun setDispositivos(estado: MutableState<List<DispositivoImpresora>>, valor: List<DispositivoImpresora>) {
    estado.value = valor
}

/**
 * Takes a non-null value, so it cannot clear the choice.
 */
private fun setMac(estado: MutableState<String?>, valor: String) {
    estado.value = valor
}

/**
 * Used by the connect and test helpers for progress and result text.
 */
private fun setEstado(estado: MutableState<String>, valor: String) {
    estado.value = valor
}

/**
 * Writes the message.
 */
private fun setMensaje(estado: MutableState<String>, valor: String) {
    estado.value = valor
}
