package com.alroza.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Subscriber list, with a dialog to add a new subscriber.
@Composable
private fun Abonados(vm: AppVM, p: String?) {
    val ab by vm.repo.abonos.collectAsState()
    // Falls back to "RD$" when there is no current parking or it has no currency.
    val moneda = (vm.repo.parqueoActual()?.moneda) ?: "RD$"
    var show by remember { mutableStateOf(false) }
    LazyColumn(Modifier.padding(horizontal = 16.dp)) {
        if (ab.isEmpty()) item { Text("Sin abonos", color = Color.Gray) }
        // Items are keyed by id, so ids must be unique or LazyColumn fails.
        items(ab, key = { it.id }) { a ->
            Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) { Column(Modifier.padding(12.dp)) {
                Row { Text(a.placa, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)); Text(if (a.activo) "activo" else "expirado", color = if (a.activo) Color(0xFF2e7d32) else Color.Red) }
                // A blank client shows as "—", and the phone is appended only when non-blank.
                Text(buildString { append(a.cliente.ifBlank { "—" }); append(" · "); append(a.periodo); append(" · "); append(Fmt.dinero(a.montoMensual, moneda)); if (a.telefono.isNotBlank()) append(" · ✆ ${a.telefono}") }, fontSize = 13.sp)
                Text(buildString { append("Inicio "); append(Fmt.fechaHora(a.fechaInicioMillis)); append(" · Vence "); append(Fmt.fechaHora(a.fechaVencimientoMillis)) }, color = Color.Gray, fontSize = 12.sp)
                OutlinedButton({ vm.eliminarAbono(a, p) }) { Text("Eliminar") }
            } }
        }
        item { Button({ show = true }, Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("Agregar abonado") } }
    }
    if (show) {
        // These fields are remembered inside the show branch, so they are forgotten when the
        // dialog closes and start empty each time it reopens.
        var placa by remember { mutableStateOf("") }; var cliente by remember { mutableStateOf("") }
        var telefono by remember { mutableStateOf("") }; var periodo by remember { mutableStateOf("mensual") }; var monto by remember { mutableStateOf("") }
        // An amount that is empty or not a number is saved as 0.0. Adding is allowed only once the
        // plate is non-blank, and the dialog closes right after the call.
        AlertDialog({ show = false }, confirmButton = { Button({ vm.agregarAbono(placa, cliente, telefono, periodo, monto.toDoubleOrNull() ?: 0.0, p); show = false }, enabled = placa.isNotBlank()) { Text("Agregar") } }, dismissButton = { TextButton({ show = false }) { Text("Cancelar") } },
            title = { Text("Agregar abonado") },
            text = { Column {
                // The plate is uppercased, then everything but letters and digits is dropped, so
                // "ab-123 c" becomes "AB123C".
                OutlinedTextField(placa, { placa = it.uppercase().filter { ch -> ch.isLetterOrDigit() } }, label = { Text("Placa") }, singleLine = true)
                OutlinedTextField(cliente, { cliente = it }, label = { Text("Cliente") }, singleLine = true)
                OutlinedTextField(telefono, { telefono = it }, label = { Text("Teléfono") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                // The stored value is the lowercase key ("mensual" or "anual"); only the label is
                // capitalized.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) { listOf("mensual" to "Mensual", "anual" to "Anual").forEach { (k, l) -> FilterChip(periodo == k, { periodo = k }, label = { Text(l) }) } }
                Num(monto, { monto = it }, "Monto cobrado")
                Text("Empieza hoy.", color = Color.Gray, fontSize = 12.sp)
            } })
    }
}
