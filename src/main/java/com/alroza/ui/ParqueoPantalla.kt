/*
 * Runs the booth screen for the current parking. Local and remote data come from repository flows
 * (vehicles inside, today's movements, pending count) collected as Compose state, keyed by parking
 * id. Entry registers a plate and type, exit looks the plate up among those inside and opens
 * Cobro, and rows open Cobro or Detalle. A single scanner slot holds the lambda that receives a
 * camera-read plate, so the same scanner fills either the entry field or the exit field. Work that
 * can fail goes through vm.ejecutar, which shows thrown messages in the aviso.
 */
package com.alroza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alroza.data.Estancia
import com.alroza.logic.Tarifador
import com.alroza.printer.Ticket

/** Caseta: entrada de vehículos, búsqueda de salida, vehículos dentro y movimientos de hoy. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ParqueoPantalla(vm: AppVM, m: Modifier) {
    // With no current parking nothing is drawn: the move to MisParqueos is launched from an
    // effect, not done during composition, and the function returns.
    val parqueo = vm.repo.parqueoActual() ?: run { LaunchedEffect(Unit) { vm.raiz(Pantalla.MisParqueos) }; return }
    val sesion by vm.repo.sesion.collectAsState()
    // remember keyed by parking id keeps the same flow across recompositions; without it each
    // recomposition would build a new flow and restart collection.
    val dentro by remember(parqueo.id) { vm.repo.estanciasDentro(parqueo.id) }.collectAsState(emptyList())
    val movimientos by remember(parqueo.id) { vm.repo.movimientosHoy(parqueo.id) }.collectAsState(emptyList())
    val pendientes by vm.repo.pendientes.collectAsState(0)
    var placa by remember { mutableStateOf("") }
    // Reset to the parking's first type whenever the parking changes, or "" if it has none.
    var tipo by remember(parqueo.id) { mutableStateOf(parqueo.tipos.firstOrNull() ?: "") }
    // Destino de la placa leída por cámara (campo de entrada o de salida); null = escáner cerrado.
    var escaner by remember { mutableStateOf<((String) -> Unit)?>(null) }
    // salida shows the exit dialog, placaSalida is its plate field, and pedirCodigo shows the code
    // dialog.
    var salida by remember { mutableStateOf(false) }
    var placaSalida by remember { mutableStateOf("") }
    var pedirCodigo by remember { mutableStateOf(false) }

    Column(m.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Barra(parqueo.nombre, sesion?.nombre)
        FlowRow(Modifier.padding(horizontal = 8.dp)) {
            // The "Sincronizado" notice is set only after sincronizar returns; if it throws, the
            // error message is shown instead.
            TextButton({ vm.ejecutar { vm.repo.sincronizar(); vm.aviso.value = "Sincronizado" } }) { Text("Sincronizar") }
            TextButton({ pedirCodigo = true }) { Text("Configuración") }
            TextButton({ vm.ir(Pantalla.Impresora) }) { Text("Impresora") }
            if (sesion?.esDueno == true) TextButton({ vm.raiz(Pantalla.MisParqueos) }) { Text("Mis parqueos") }
            TextButton({ vm.ejecutar { vm.repo.cerrarSesion(); vm.raiz(Pantalla.Login) } }) { Text("Salir") }
        }
        LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp)) {
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        // Uppercased on each keystroke, so the field never holds lower-case
                        // letters.
                        OutlinedTextField(placa, { placa = it.uppercase() }, Modifier.fillMaxWidth(),
                            label = { Text("Placa") }, singleLine = true,
                            trailingIcon = {
                                IconButton({ escaner = { placa = it } }) { Icon(Icons.Filled.CameraAlt, "Escanear placa") }
                            })
                        FlowRow { parqueo.tipos.forEach { t -> Chip(t, tipo == t) { tipo = t } } }
                        Button({
                            vm.ejecutar {
                                // The plate field is cleared only after the entry is saved; the
                                // chosen type stays for the next vehicle.
                                val e = vm.repo.registrarEntrada(placa, tipo)
                                placa = ""
                                vm.aviso.value = "Entrada ${e.placa} registrada"
                            }
                        }, Modifier.fillMaxWidth()) { Text("Registrar entrada") }
                    }
                }
                Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Button({ salida = true }, colors = ButtonDefaults.buttonColors(containerColor = Verde)) {
                        Text("Salida / Cobrar")
                    }
                    Spacer(Modifier.width(12.dp))
                    // The badge appears only while there are pending items.
                    if (pendientes > 0) Etiqueta("Pendientes: $pendientes", Ambar, Color.Black)
                }
                Text("Dentro (${dentro.size})", fontWeight = FontWeight.Bold)
            }
            // Movement keys carry an "m" prefix so an estancia that appears both inside and in
            // today's movements does not repeat a key in the same LazyColumn.
            items(dentro, key = { it.id }) { e -> FilaEstancia(e, Ticket.hora(e.entrada)) { vm.ir(Pantalla.Cobro(e.id)) } }
            item { Text("Movimientos de hoy", Modifier.padding(top = 12.dp), fontWeight = FontWeight.Bold) }
            items(movimientos, key = { "m" + it.id }) { e ->
                FilaEstancia(e, "${e.estado} · ${Ticket.dinero(parqueo.moneda, e.total)}") {
                    vm.ir(Pantalla.Detalle(e.id))
                }
            }
        }
    }

    if (salida) {
        AlertDialog(
            onDismissRequest = { salida = false },
            confirmButton = {
                TextButton(enabled = placaSalida.isNotBlank(), onClick = {
                    vm.ejecutar {
                        // When not found the dialog stays open and the message shows the plate as
                        // normalizarPlaca returns it; when found the dialog closes, its field is
                        // cleared and Cobro opens.
                        val e = vm.repo.buscarDentro(placaSalida)
                        if (e == null) vm.aviso.value = "La placa ${Tarifador.normalizarPlaca(placaSalida)} no está dentro."
                        else { salida = false; placaSalida = ""; vm.ir(Pantalla.Cobro(e.id)) }
                    }
                }) { Text("Buscar") }
            },
            dismissButton = { TextButton({ salida = false }) { Text("Cancelar") } },
            title = { Text("Salida") },
            text = {
                OutlinedTextField(placaSalida, { placaSalida = it.uppercase() }, label = { Text("Placa") }, singleLine = true,
                    trailingIcon = { SalidaDialogoEscanearIcono { escaner = { placaSalida = it } } })
            }
        )
    }
    // A read plate goes to whichever field set the slot and then closes the scanner; closing
    // without a read writes nothing.
    escaner?.let { destino -> EscanerPlaca(onCerrar = { escaner = null }, onPlaca = { destino(it); escaner = null }) }
    if (pedirCodigo) {
        DialogoCodigo("Código de configuración", { pedirCodigo = false }) { c ->
            pedirCodigo = false
            vm.ejecutar {
                // The accepted code is stored before Configuracion opens.
                if (vm.repo.verificarCodigo(c)) { codigoConfig = c; vm.ir(Pantalla.Configuracion) }
                else vm.aviso.value = "Código de configuración incorrecto."
            }
        }
    }
}

@Composable
private fun FilaEstancia(e: Estancia, detalle: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Placa(e.placa, 18)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(e.tipo)
            Text(detalle, color = Color.Gray)
        }
    }
}
