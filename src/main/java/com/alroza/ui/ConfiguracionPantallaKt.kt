package com.alroza.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// The parqueo data form: its text fields and the save button that runs the update.
@Composable
private fun DatosParqueo(vm: AppVM, extra: String) {
    // Without a current parqueo the form renders nothing.
    val parqueo = vm.repo.parqueoActual() ?: return
    // remember has no key, so the fields keep their first values even if the repository's parqueo
    // changes while this form stays shown.
    var nombre by remember { mutableStateOf(parqueo.nombre) }
    var direccion by remember { mutableStateOf(parqueo.direccion) }
    var telefono by remember { mutableStateOf(parqueo.telefono) }
    var capacidad by remember { mutableStateOf(parqueo.capacidad.toString()) }
    var encabezado by remember { mutableStateOf(parqueo.encabezado) }
    var pie by remember { mutableStateOf(parqueo.pie) }
    var tipos by remember { mutableStateOf(parqueo.tipos.joinToString(", ")) }

    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        OutlinedTextField(nombre, { nombre = it }, label = { Text("Nombre del parqueo") },
            modifier = Modifier.fillMaxWidth())
        OutlinedTextField(direccion, { direccion = it }, label = { Text("Dirección") },
            modifier = Modifier.fillMaxWidth())
        OutlinedTextField(telefono, { telefono = it }, label = { Text("Celular") },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
        // Only digits are kept, at most five, so the text always parses to an Int of 0 to 99999 or
        // is empty.
        OutlinedTextField(capacidad, { capacidad = it.filter { c -> c.isDigit() }.take(5) },
            label = { Text("Capacidad total") }, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        OutlinedTextField(tipos, { tipos = it }, label = { Text("Tipos de vehiculo (separados por coma)") },
            modifier = Modifier.fillMaxWidth())
        OutlinedTextField(encabezado, { encabezado = it }, label = { Text("Encabezado del cupon") },
            modifier = Modifier.fillMaxWidth())
        OutlinedTextField(pie, { pie = it }, label = { Text("Pie del cupon") },
            modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.dp))
        Button(onClick = {
            vm.ejecutar {
                // Copies the parqueo read when the form was composed, so fields not edited here
                // keep those values.
                val limpio = parqueo.copy(
                    nombre = nombre, direccion = direccion, telefono = telefono,
                    capacidad = capacidad.toIntOrNull() ?: parqueo.capacidad,
                    tipos = tipos.split(",").map { it.trim() }.filter { it.isNotEmpty() },
                    encabezado = encabezado, pie = pie
                )
                vm.repo.guardarParqueo(limpio, extra)
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Guardar datos del parqueo") }
    }
}
