/*
 * Shows a gray 13 sp line saying that each shift signs in with its own user. The line names the
 * current session's subscription plan and the user limit.
 */
package com.alroza.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alroza.data.Sesion

internal class UsuariosLimiteLambda(private val max: Int?, private val sesionEstado: State<Sesion?>) {
    @Composable
    operator fun invoke() {
        // A null max means unlimited users; for example, max = 5 gives "hasta 5 usuario(s) en
        // total."
        val limite: String = max?.let { "hasta $it usuario(s) en total." } ?: "usuarios ilimitados."
        val msg = "Cada turno entra con su propio usuario. Plan ${sesionEstado.value?.suscripcion?.plan}: $limite"
        Text(
            text = msg,
            modifier = Modifier.padding(vertical = 8.dp),
            color = Color.Gray,
            fontSize = 13.sp
        )
    }
}
