package com.alroza.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alroza.data.UsuarioTurno

/**
 * Lists the accounts and lets you add accounts, delete them or change their passwords. Every repo
 * call passes s along, and the account limit comes from the session's subscription.
 */
@Composable
private fun Usuarios(vm: AppVM, s: String) {
    val usuarios = remember { mutableStateListOf<UsuarioTurno>() }
    // A counter whose only job is to restart the load effect. Bump it after any change to reload
    // the list.
    val tick = remember { mutableStateOf(0) }
    val agregando = remember { mutableStateOf(false) }
    // Cambio de contraseña: trabajador al que se le cambia.
    val cambiando = remember { mutableStateOf<UsuarioTurno?>(null) }
    // La sesión decide el máximo de cuentas.
    val sesion by vm.repo.sesion.collectAsState()
    // This runs on first composition (tick 0) and again on every bump. The list is cleared before
    // refilling, so reloads never duplicate rows.
    LaunchedEffect(tick.value) { vm.ejecutar { usuarios.clear(); usuarios.addAll(vm.repo.usuarios()) } }
    // Null means no limit: the add button stays enabled and the plan note is hidden.
    val tope = sesion?.suscripcion?.maxTurnos
    LazyColumn(Modifier.padding(horizontal = 16.dp)) {
        items(usuarios) { u ->
            var menu by remember { mutableStateOf(false) }
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("• ${u.usuario} (${u.rol})", Modifier.weight(1f))
                Box {
                    IconButton({ menu = true }) { Icon(Icons.Default.MoreVert, contentDescription = "Acciones") }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        DropdownMenuItem(text = { Text("Cambiar contraseña", style = labelStyle()) },
                            leadingIcon = { Icon(Icons.Default.Lock, null) },
                            onClick = { menu = false; cambiando.value = u })
                        // Admin accounts get no delete entry, only the password change.
                        if (u.rol != "admin")
                            DropdownMenuItem(text = { Text("Eliminar", style = labelStyle()) },
                                leadingIcon = { Icon(Icons.Default.Delete, null) },
                                onClick = { menu = false; vm.ejecutar { vm.repo.eliminarUsuario(s, u.usuario); tick.value++ } })
                    }
                }
            }
        }
        item { Spacer(Modifier.height(8.dp)) }
        item {
            // Example: a limit of 3 with 3 accounts disables the button and shows "(3/3)". Using
            // >= keeps it disabled if the count is ever above the limit.
            val llenos = tope != null && usuarios.size >= tope
            Button(onClick = { agregando.value = true }, enabled = !llenos, modifier = Modifier.fillMaxWidth()) {
                Text(if (tope == null) "Agregar cuenta" else "Agregar cuenta (${usuarios.size}/$tope)", style = labelStyle())
            }
        }
        if (tope != null) item {
            Text("El plan permite $tope cuentas. Para más, cambie de plan.", style = smallStyle(),
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

    if (agregando.value) {
        // These fields are remembered inside the if, so they leave composition when the dialog
        // closes and start empty each time it opens.
        val cu = remember { mutableStateOf("") }
        val cn = remember { mutableStateOf("") }
        val cp = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { agregando.value = false },
            confirmButton = {
                TextButton(onClick = {
                    vm.ejecutar {
                        vm.repo.crearUsuario(s, cu.value, cn.value, cp.value)
                        // The dialog closes and the list reloads only after crearUsuario returns.
                        // If the call throws, neither step runs.
                        agregando.value = false
                        tick.value++
                    }
                }) { Text("Crear") }
            },
            dismissButton = { TextButton(onClick = { agregando.value = false }) { Text("Cancelar") } },
            title = { Text("Agregar cuenta", style = MaterialTheme.typography.titleLarge) },
            text = { Column {
                OutlinedTextField(cn.value, { cn.value = it }, label = { Text("Nombre") }, singleLine = true)
                // Usuario en minúsculas, solo letras, dígitos y "._-".
                OutlinedTextField(cu.value,
                    { valor ->
                        cu.value = valor
                            .lowercase()
                            .filter { c -> c.isLetterOrDigit() || c == '.' || c == '_' || c == '-' }
                    },
                    label = { Text("Usuario") }, singleLine = true)
                OutlinedTextField(cp.value, { cp.value = it }, label = { Text("Contraseña (mín. 6)") }, singleLine = true)
                Text("Anote el usuario y la contraseña y entrégueselos al trabajador.",
                    color = Color.Gray, fontSize = 12.sp)
            } }
        )
    }

    // Cambiar contraseña: sin pedir la actual ni confirmación.
    val cuenta = cambiando.value
    if (cuenta != null) {
        // This resets to empty each time the dialog opens. The Save button stays disabled until
        // the value has at least 6 characters.
        val nueva = remember { mutableStateOf("") }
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
                            vm.repo.cambiarClaveUsuario(s, cuenta.usuario, nueva.value)
                            // This is cleared after the call returns, so a failed change leaves
                            // the dialog open.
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
