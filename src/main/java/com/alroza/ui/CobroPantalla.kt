/*
 * Two Compose screens for a stay's exit and receipt, plus a private void dialog. The charge screen
 * loads a stay by id and fixes the exit time once. It prices the stay with Tarifador using the
 * rates for the vehicle type and subtracts a clamped discount. On confirmation it passes
 * everything to vm.repo.registrarSalida, prints the result, goes back one screen and opens the
 * receipt for the returned stay. The receipt screen reloads the stay whenever its retry counter
 * changes, and the actions it offers depend on the stay's estado. Both screens render nothing
 * until the stay and the current parking lot are available.
 */
package com.alroza.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.alroza.data.Estancia
import com.alroza.logic.Tarifador
import com.alroza.printer.Ticket

/** Cobro final de salida: tarifa, descuento, forma de pago y total. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CobroPantalla(vm: AppVM, id: String, m: Modifier) {
    // The stay starts null and is filled by the effect keyed on id, so a different id reloads it.
    // Until it arrives, the early return below leaves the screen empty.
    var estancia by remember { mutableStateOf<Estancia?>(null) }
    LaunchedEffect(id) { estancia = vm.repo.obtener(id) }

    val e = estancia ?: return
    // The parking lot's name and currency are needed for the bar and every amount, so without one
    // nothing is drawn either.
    val parqueo = vm.repo.parqueoActual() ?: return
    val tarifas by vm.repo.tarifas.collectAsState()
    // The exit time is taken the first time composition reaches this line and is then remembered.
    // The minutes, the exit shown and the time sent to registrarSalida therefore stay the same
    // across recompositions instead of moving while the screen is open.
    val salida = remember { System.currentTimeMillis() }
    val minutos = Tarifador.minutos(e.entrada, salida)
    // A non-null abono changes the defaults below: no rate is preselected, the payment form starts
    // as "abono", and the rate buttons and discount field are hidden.
    val abono = vm.repo.abonoActivo(e.placa)
    val aplicables = Tarifador.aplicables(tarifas, e.tipo)

    // Keyed on aplicables, so the selection resets to the first applicable rate when that list
    // changes. With a subscription it starts null, and no rate buttons are shown to change it.
    var elegida by remember(aplicables) {
        mutableStateOf(if (abono == null) aplicables.firstOrNull() else null)
    }
    // The payment-form buttons are only drawn while forma is not "abono", so a form that starts as
    // "abono" stays that way.
    var forma by remember { mutableStateOf(if (abono != null) "abono" else "efectivo") }
    var descTexto by remember { mutableStateOf("") }
    var mostrarDialogo by remember { mutableStateOf(false) }
    var cobrando by remember { mutableStateOf(false) }

    // Both null-rate branches give 0.0: a subscriber without a rate is charged nothing. Without a
    // subscription and without a rate, the Cobrar button is disabled anyway.
    val monto = when {
        abono != null && elegida == null -> 0.0
        elegida == null -> 0.0
        else -> Tarifador.calcular(elegida!!, minutos)
    }
    // Text that does not parse counts as no discount, for example "" or "1.2.3", which the input
    // filter still lets through.
    val descuento = descTexto.toDoubleOrNull() ?: 0.0
    // Clamping keeps the total between 0 and monto. With monto 10.0 and "15" typed,
    // descuentoAplicado is 10.0 and total is 0.0. A negative value cannot appear, because the
    // field drops '-'.
    val descuentoAplicado = descuento.coerceIn(0.0, monto)
    val total = monto - descuentoAplicado

    // codigo: código de autorización del descuento, null si no hay descuento
    fun cobrar(codigo: String?) {
        // While cobrando is true the Cobrar button is disabled, so a second charge cannot start.
        // The finally clears the flag whether registration, printing or navigation throws or
        // completes.
        cobrando = true
        vm.ejecutar {
            try {
                // The rate name stored is the chosen rate's name, or for a subscriber without one
                // a label built from the subscription period. The stay returned here is the one
                // printed and opened.
                val cobrada = vm.repo.registrarSalida(
                    e,
                    salida,
                    elegida?.nombre ?: "Abonado (${abono?.periodo})",
                    monto,
                    descuentoAplicado,
                    forma,
                    codigo
                )
                vm.imprimir(cobrada)
                // The charge screen is popped first, so going back from the receipt does not
                // return to an already charged stay.
                vm.atras()
                vm.ir(Pantalla.Detalle(cobrada.id))
            } finally {
                cobrando = false
            }
        }
    }

    // The bar stays on top and the weighted middle column scrolls, which keeps the Cobrar button
    // pinned at the bottom.
    Column(m.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Barra("Cobrar salida", parqueo.nombre, onAtras = { vm.atras() })

        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Placa(e.placa, size = 26)
                        Spacer(Modifier.padding(6.dp))
                        Text(e.tipo, color = Color.Gray)
                    }
                    Spacer(Modifier.height(8.dp))
                    Fila("Entrada", Ticket.hora(e.entrada))
                    Fila("Salida", Ticket.hora(salida))
                    Fila("Tiempo", Tarifador.duracion(minutos), negrita = true)
                    e.nombreEntrada?.let { Fila("Registró", it) }
                    // The subscription banner shows why no rate buttons and no payment options
                    // appear below.
                    abono?.let {
                        Text("✓ Abonado ${it.periodo} hasta ${it.hasta}",
                            color = Verde, fontWeight = FontWeight.Bold)
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            Text("Tarifa", fontWeight = FontWeight.Bold)
            // The warning appears only when there is nothing to choose and no subscription. In
            // that case the Cobrar button stays disabled because elegida and abono are both null.
            if (aplicables.isEmpty() && abono == null) {
                Text("No hay tarifas configuradas. Vaya a Configuración → Tarifas.", color = Rojo)
            }
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Subscribers see a plain label instead of rate buttons, so they cannot set
                // elegida here.
                if (abono != null) {
                    Text("Abonado", color = Color.Gray)
                } else {
                    aplicables.forEach { t ->
                        OutlinedButton(onClick = { elegida = t }) { Text(t.nombre) }
                    }
                }
            }
            // The rate summary depends on its modality. "hora" shows the hourly price and fraction
            // step, plus grace minutes only when above zero and the daily cap only when set. "dia"
            // is priced per day or part of one. Any other modality is shown as a fixed amount.
            elegida?.let { t ->
                Text(
                    when (t.modalidad) {
                        "hora" -> buildString {
                            append("${Ticket.dinero(parqueo.moneda, t.monto)} la hora · luego cada ${t.fraccionMin} min")
                            if (t.graciaMin > 0) append(" · ${t.graciaMin} min de gracia")
                            t.topeDiario?.let { append(" · máx. ${Ticket.dinero(parqueo.moneda, it)}/día") }
                        }
                        "dia" -> "${Ticket.dinero(parqueo.moneda, t.monto)} por día o fracción"
                        else -> "Monto fijo ${Ticket.dinero(parqueo.moneda, t.monto)}"
                    },
                    color = Color.Gray, fontSize = 12.sp
                )
            }

            Spacer(Modifier.height(12.dp))
            // Payment form and discount apply only to non-subscribers, so a subscriber's charge
            // never has a discount or asks for a code.
            if (forma != "abono") {
                Text("Forma de pago", fontWeight = FontWeight.Bold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("efectivo", "tarjeta").forEach { f ->
                        OutlinedButton(onClick = { forma = f }) { Text(f) }
                    }
                }
                OutlinedTextField(
                    value = descTexto,
                    onValueChange = { descTexto = it.filter { c -> c.isDigit() || c == '.' }.take(8) },
                    label = { Text("Descuento") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true
                )
            }

            Spacer(Modifier.height(12.dp))
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    // Subtotal and discount lines appear only when some discount is actually
                    // applied after clamping.
                    if (descuentoAplicado > 0) {
                        Fila("Subtotal", Ticket.dinero(parqueo.moneda, monto))
                        Fila("Descuento", "-${Ticket.dinero(parqueo.moneda, descuentoAplicado)}")
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("TOTAL", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Text(
                            Ticket.dinero(parqueo.moneda, total),
                            color = Azul, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold
                        )
                    }
                }
            }
        }

        Button(
            onClick = { if (descuentoAplicado > 0) mostrarDialogo = true else cobrar(null) },
            Modifier.fillMaxWidth().padding(16.dp).height(64.dp),
            enabled = !cobrando && (elegida != null || abono != null),
            colors = ButtonDefaults.buttonColors(containerColor = Verde)
        ) { Text("Cobrar") }
    }

    // Confirming hides the dialog before cobrar starts. Cancelling only hides it and leaves the
    // form as it was.
    if (mostrarDialogo) {
        DialogoCodigo(
            "Código para aplicar descuento",
            { mostrarDialogo = false },
            { codigo ->
                mostrarDialogo = false
                cobrar(codigo)
            }
        )
    }
}

@Composable
fun DetallePantalla(vm: AppVM, id: String, m: Modifier) {
    var estancia by remember { mutableStateOf<Estancia?>(null) }
    val mostrarAnular = remember { mutableStateOf(false) }
    // intentos is part of the effect key, so incrementing it reloads the stay and the
    // estado-dependent buttons follow the new state.
    val intentos = remember { mutableStateOf(0) }
    LaunchedEffect(id, intentos.value) { estancia = vm.repo.obtener(id) }

    val e = estancia ?: return
    val parqueo = vm.repo.parqueoActual() ?: return
    val context = LocalContext.current

    Column(m.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // A stay without a receipt number shows just "Recibo".
        Barra("Recibo ${e.recibo ?: ""}", parqueo.nombre, onAtras = { vm.atras() })

        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            Card(Modifier.fillMaxWidth()) { DetalleColumna(e, parqueo) }

            Spacer(Modifier.height(16.dp))
            // Only "cerrada" gets reprint, printer, share and void, and only "rechazada" gets
            // resend and discard. Any other estado shows just the detail card.
            if (e.estado == "cerrada") {
                Button(onClick = { vm.ejecutar { imprimirEstancia(vm, e) } }, Modifier.fillMaxWidth()) {
                    Text("Reimprimir")
                }
                TextButton(onClick = { vm.ir(Pantalla.Impresora) }, Modifier.fillMaxWidth()) {
                    Text("Impresora")
                }
                OutlinedButton(
                    onClick = {
                        val i = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            // The receipt is shared as plain text through the system chooser, with
                            // its body built by Ticket.texto.
                            putExtra(Intent.EXTRA_TEXT, Ticket.texto(parqueo, e))
                        }
                        context.startActivity(Intent.createChooser(i, "Enviar recibo"))
                    },
                    Modifier.fillMaxWidth()
                ) { Text("Compartir") }
                TextButton(onClick = { mostrarAnular.value = true }, Modifier.fillMaxWidth()) {
                    Text("Anular", color = Rojo)
                }
            }
            if (e.estado == "rechazada") {
                TextButton(
                    onClick = { vm.ejecutar { vm.repo.reintentar(e.id); intentos.value++ } },
                    Modifier.fillMaxWidth()
                ) { Text("Reintentar envío") }
                TextButton(onClick = { vm.ejecutar { descartarEstancia(vm, e) } }, Modifier.fillMaxWidth()) {
                    Text("Descartar", color = Rojo)
                }
            }
        }
    }

    if (mostrarAnular.value) {
        // mostrarAnular and intentos are passed as MutableState objects, so writes made through
        // them reach this screen's dialog flag and reload key.
        AnularDialogo(
            cerrar = { mostrarAnular.value = false },
            onOk = { cod, motivo ->
                vm.ejecutar {
                    // If anular throws, the dialog stays open and the stay is not reloaded;
                    // otherwise it closes and the stay reloads to show its state.
                    anularEstancia(vm, e, cod, motivo, mostrarAnular, intentos)
                }
            }
        )
    }
}

@Composable
private fun AnularDialogo(cerrar: () -> Unit, onOk: (String, String) -> Unit) {
    // Both fields start empty each time the dialog is shown, because it leaves composition
    // whenever mostrarAnular is false.
    var codigo by remember { mutableStateOf("") }
    var motivo by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = cerrar,
        confirmButton = {
            TextButton(
                enabled = codigo.length >= 4 && motivo.isNotBlank(),
                onClick = { onOk(codigo, motivo) }
            ) { Text("Anular") }
        },
        dismissButton = { TextButton(onClick = cerrar) { Text("Cancelar") } },
        title = { Text("Anular") },
        text = {
            Column {
                OutlinedTextField(
                    value = motivo, onValueChange = { motivo = it },
                    label = { Text("Motivo") }
                )
                // The code is masked and keeps only letters and digits. Letters entered despite
                // the number-password keyboard are still kept.
                OutlinedTextField(
                    value = codigo, onValueChange = { codigo = it.filter { c -> c.isLetterOrDigit() } },
                    label = { Text("Código") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true
                )
            }
        }
    )
}
