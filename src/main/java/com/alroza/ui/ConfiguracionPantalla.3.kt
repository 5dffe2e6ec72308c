package com.alroza.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alroza.logic.Tarifa
import org.json.JSONObject

@Composable
private fun Num(s: String, onChange: (String) -> Unit, etiqueta: String, decimal: Boolean = true) {
    OutlinedTextField(
        value = s,
        onValueChange = { v ->
            onChange(
                if (decimal) {
                    v.replace(",", ".").filter { it.isDigit() || it == '.' }
                } else {
                    // Digits only, so toIntOrNull on save fails only for empty or overflowing
                    // text, which falls back to the default.
                    v.filter { it.isDigit() }
                },
            )
        },
        label = { Text(etiqueta) },
        singleLine = true,
    )
}

@Composable
private fun TarifaDialogo(tipos: List<String>, t: Tarifa?, cerrar: () -> Unit, guardar: (org.json.JSONObject) -> Unit) {
    // The state is seeded from t once, since remember has no key. Later changes to t do not reset
    // the fields.
    val nombre = remember { mutableStateOf(t?.nombre ?: "") }
    val tipo = remember { mutableStateOf(t?.tipoVehiculo) }
    val modalidad = remember { mutableStateOf(t?.modalidad ?: "hora") }
    val monto = remember { mutableStateOf(t?.monto?.toString() ?: "") }
    val gracia = remember { mutableStateOf((t?.graciaMin ?: 0).toString()) }
    val fraccion = remember { mutableStateOf((t?.fraccionMin ?: 60).toString()) }
    val tope = remember { mutableStateOf(t?.topeDiario?.toString() ?: "") }

    // A new tarifa is saved with an empty id and orden 0.
    AlertDialog(
        onDismissRequest = cerrar,
        title = { Text(if (t == null) "Nueva tarifa" else "Editar tarifa") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(nombre.value, { nombre.value = it }, label = { Text("Nombre (ej: Hora auto)") }, singleLine = true)
                Text("Modalidad", color = Color.Gray, fontSize = 13.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("hora" to "Por hora", "dia" to "Día completo", "fija" to "Monto fijo").forEach { (v, etq) ->
                        Chip(etq, modalidad.value == v, { modalidad.value = v })
                    }
                }
                Text("Vehículo", color = Color.Gray, fontSize = 13.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Chip("Todos", tipo.value == null, { tipo.value = null })
                    tipos.forEach { tv -> Chip(tv, tipo.value == tv) { tipo.value = tv } }
                }
                Num(monto.value, { monto.value = it }, when (modalidad.value) {
                    "hora" -> "Precio por hora"; "dia" -> "Precio por día"; else -> "Monto fijo"
                })
                // Hidden fields keep their state and are still sent on save.
                if (modalidad.value != "fija") Num(gracia.value, { gracia.value = it }, "Minutos de gracia (sin cobro)", decimal = false)
                if (modalidad.value == "hora") {
                    // On save the value is clamped to 1..60, so "90" is saved as 60, "0" as 1, and
                    // empty as 60.
                    Num(fraccion.value, { fraccion.value = it }, "Después de la 1ª hora, cobrar cada… (min)", decimal = false)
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
                // Sends only the identity fields, modalidad, monto and activa=false; grace,
                // fraction, cap and orden are left out of this object.
                if (t != null) TextButton(onClick = {
                    guardar(org.json.JSONObject().put("id", t.id).put("nombre", t.nombre).put("tipo_vehiculo", t.tipoVehiculo ?: "").put("modalidad", t.modalidad).put("monto", t.monto).put("activa", false))
                }) { Text("Desactivar") }
                TextButton(onClick = cerrar) { Text("Cancelar") }
            }
        },
    )
}
