package com.alroza.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Contenido del botón «Entrar» de la pantalla de login: un spinner de 22 dp mientras [cargando] está activo
 * y la etiqueta "Entrar" en 18 sp en caso contrario. Se invoca sobre la fila del botón.
 */
@Composable
internal fun RowScope.LoginBotonContenido(cargando: MutableState<Boolean>) {
    // Reading cargando.value subscribes this content to the state, so the action setting it to
    // false swaps the spinner back to the label.
    if (cargando.value) {
        // Only the height is fixed at 22 dp; the colour is forced to white.
        CircularProgressIndicator(Modifier.height(22.dp), color = Color.White)
    } else {
        Text("Entrar", fontSize = 18.sp)
    }
}
