package com.alroza.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun CambiarCodigo(vm: AppVM, codigoActual: String) {
    var nuevo by remember { mutableStateOf("") }
    var repetir by remember { mutableStateOf("") }

    Column(Modifier.padding(16.dp)) {
        Text(
            "El código protege tarifas, abonados, descuentos, anulaciones y usuarios. Solo el dueño puede cambiarlo.",
            fontSize = 13.sp
        )
        OutlinedTextField(
            value = nuevo,
            onValueChange = { nuevo = it.filter { c -> c.isDigit() }.take(8) },
            label = { Text("Nuevo código (4-8 dígitos)") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
        )
        OutlinedTextField(
            value = repetir,
            onValueChange = { repetir = it.filter { c -> c.isDigit() }.take(8) },
            label = { Text("Repetir código") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
        )
        Spacer(Modifier.height(12.dp))
        val codigosCoinciden = nuevo == repetir
        // A length of 8 or less is already guaranteed by the input filter.
        val valido = nuevo.length >= 4 && codigosCoinciden
        Button(
            onClick = {
                vm.ejecutar {
                    // The button is already disabled for these cases, but the checks are repeated
                    // inside the action so that a short or mismatched code returns a failed
                    // AuthRespuesta with a message instead of reaching cambiarCodigoAccesoDueno.
                    if (nuevo.length < 4) {
                        AuthRespuesta(false, "El código debe tener mínimo 4 dígitos.")
                    } else if (nuevo != repetir) {
                        AuthRespuesta(false, "Los códigos no coinciden.")
                    } else {
                        // codigoActual comes from the caller and is never asked for on this
                        // screen.
                        vm.cambiarCodigoAccesoDueno(codigoActual, nuevo)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = valido
        ) { Text("Guardar código") }
    }
}
