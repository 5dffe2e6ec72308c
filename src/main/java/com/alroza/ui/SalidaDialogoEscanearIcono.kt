package com.alroza.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Botón de icono del diálogo de salida que lanza el escaneo.
@Composable
internal fun SalidaDialogoEscanearIcono(onEscanear: () -> Unit) {
    // Each click calls onEscanear directly; the icon sets no content description, so it gives the
    // button no spoken label.
    IconButton(
        onClick = onEscanear,
        content = {
            Icon(imageVector = Icons.Filled.QrCodeScanner, contentDescription = null)
        }
    )
}
