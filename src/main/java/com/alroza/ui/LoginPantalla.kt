/*
 * Draws the sign-in screen: a title on a blue background and a card with user and password fields.
 * The button marks the screen as loading and hands the fields and the loading flag to
 * iniciarSesionAccion through vm.ejecutar, so any thrown message becomes the app's aviso. The
 * button stays disabled while loading or while either field is blank.
 */
package com.alroza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Inicio de sesión con usuario y clave. */
@Composable
fun LoginPantalla(vm: AppVM, m: Modifier) {
    // Held as MutableState objects rather than delegated properties so the same holders can be
    // handed to iniciarSesionAccion, which receives them as arguments.
    val usuario = remember { mutableStateOf("") }
    val clave = remember { mutableStateOf("") }
    val cargando = remember { mutableStateOf(false) }
    Column(m.fillMaxSize().background(Azul).padding(24.dp), verticalArrangement = Arrangement.Center) {
        Text("AlroZa", color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.ExtraBold)
        Text("Caseta de parqueo", color = Color.White)
        Spacer(Modifier.height(24.dp))
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                OutlinedTextField(usuario.value, { usuario.value = it }, Modifier.fillMaxWidth(),
                    label = { Text("Usuario") }, singleLine = true)
                OutlinedTextField(clave.value, { clave.value = it }, Modifier.fillMaxWidth(),
                    label = { Text("Contraseña") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation())
                Spacer(Modifier.height(16.dp))
                // cargando is set before the job starts, which disables the button at once and
                // blocks a second tap from launching another sign-in.
                Button(
                    onClick = { cargando.value = true; vm.ejecutar { iniciarSesionAccion(vm, usuario, clave, cargando) } },
                    Modifier.fillMaxWidth().height(56.dp),
                    enabled = !cargando.value && usuario.value.isNotBlank() && clave.value.isNotBlank()
                ) { LoginBotonContenido(cargando) }
            }
        }
    }
}
