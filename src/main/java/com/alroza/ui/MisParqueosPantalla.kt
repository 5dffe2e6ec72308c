/*
 * Lists the owner's parkings from vm.repo.resumenParqueos with occupancy, exits and income for
 * today, and offers creating a new one or signing out. The summary is loaded once when the screen
 * enters composition; the session is collected as state to find which parkings can be opened and
 * in what currency. Creating goes through a dialog whose fields are handed to crearParqueoAccion
 * with a lambda that closes it.
 */
package com.alroza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alroza.data.ResumenParqueo
import com.alroza.printer.Ticket

/** Parqueos del dueño con su ocupación; abre uno o crea otro. */
@Composable
fun MisParqueosPantalla(vm: AppVM, m: Modifier) {
    val sesion by vm.repo.sesion.collectAsState()
    var resumen by remember { mutableStateOf<List<ResumenParqueo>>(emptyList()) }
    var crear by remember { mutableStateOf(false) }
    // Keyed on Unit, so it loads once per entry into composition; on failure ejecutar shows the
    // message and the list stays empty.
    LaunchedEffect(Unit) { vm.ejecutar { resumen = vm.repo.resumenParqueos() } }

    Column(m.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Barra("Mis parqueos", sesion?.nombre)
        LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp)) {
            // Keyed by parking id so rows keep their identity when the summary is reloaded.
            items(resumen, key = { it.id }) { r ->
                val p = sesion?.parqueos?.find { it.id == r.id }
                Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)
                    .clickable(enabled = p != null, onClick = { p?.let { AbrirParqueoAccion(vm, it)() } })) {
                    Column(Modifier.padding(16.dp)) {
                        Text(r.nombre, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        LinearProgressIndicator(OcupacionParqueo(r), Modifier.fillMaxWidth().padding(vertical = 6.dp))
                        Text("${r.dentro} de ${r.capacidad} dentro · ${r.salidasHoy} salidas hoy")
                        Text("Ingresos hoy: ${Ticket.dinero(p?.moneda ?: "RD$", r.ingresosHoy)}")
                    }
                }
            }
        }
        Row(Modifier.padding(16.dp)) {
            Button({ crear = true }, Modifier.weight(1f)) { Text("Crear parqueo") }
            // Signs out and only then resets the stack to Login; if cerrarSesion throws, the
            // screen stays and the error shows.
            TextButton({ vm.ejecutar { vm.repo.cerrarSesion(); vm.raiz(Pantalla.Login) } }) { Text("Salir") }
        }
    }

    // The fields are remembered inside this branch, so closing the dialog drops them and the next
    // opening starts with an empty name and code and capacity "20".
    if (crear) {
        val nombre = remember { mutableStateOf("") }
        val capacidad = remember { mutableStateOf("20") }
        val codigo = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { crear = false },
            confirmButton = {
                TextButton(
                    enabled = nombre.value.isNotBlank() && codigo.value.isNotBlank(),
                    onClick = { vm.ejecutar { crearParqueoAccion(vm, { crear = false }, nombre, capacidad, codigo) } }
                ) { Text("Crear") }
            },
            dismissButton = { TextButton({ crear = false }) { Text("Cancelar") } },
            title = { Text("Nuevo parqueo") },
            text = {
                Column {
                    OutlinedTextField(nombre.value, { nombre.value = it }, label = { Text("Nombre") }, singleLine = true)
                    OutlinedTextField(capacidad.value, { capacidad.value = it }, label = { Text("Capacidad") }, singleLine = true)
                    OutlinedTextField(codigo.value, { codigo.value = it }, label = { Text("Código de configuración") },
                        singleLine = true, visualTransformation = PasswordVisualTransformation())
                }
            }
        )
    }
}
