/*
 * Small composables shared by the screens: the blue top bar, the plate badge, label and value
 * rows, coloured tags, filter chips and a masked-code dialog. Each only lays out what it is given
 * and passes clicks back through lambdas; none of them keeps state except DialogoCodigo, which
 * holds the typed code while it is shown. labelStyle returns the theme's labelLarge text style.
 */
package com.alroza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Barra superior azul con título, subtítulo y, si se da [onAtras], la flecha de volver. */
@Composable
fun Barra(titulo: String, subtitulo: String?, onAtras: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().background(Azul).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The back arrow is added only when a callback is passed; it calls that callback directly.
        onAtras?.let {
            IconButton(onClick = it) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Atrás", tint = Color.White) }
        }
        Column(Modifier.padding(horizontal = 8.dp)) {
            Text(titulo, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // A null subtitle leaves only the title in the column.
            subtitulo?.let { Text(it, color = Color.White, fontSize = 13.sp) }
        }
    }
}

/** Placa en letras negras sobre fondo amarillo con borde. */
@Composable
fun Placa(texto: String, size: Int) {
    // Modifiers apply in order: border, then yellow background in the same 6 dp shape, then
    // padding inside both, so the text sits inset within the yellow badge.
    Text(
        texto, fontSize = size.sp, fontWeight = FontWeight.ExtraBold, color = Color.Black,
        modifier = Modifier.border(2.dp, Color.Black, RoundedCornerShape(6.dp))
            .background(Ambar, RoundedCornerShape(6.dp)).padding(horizontal = 10.dp, vertical = 2.dp)
    )
}

/**
 * Label and value on one row; the label takes all the free width through weight(1f), which pushes
 * the value to the right edge.
 */
@Composable
fun Fila(etiqueta: String, valor: String, negrita: Boolean = false) {
    // negrita bolds both the label and the value.
    val peso = if (negrita) FontWeight.Bold else FontWeight.Normal
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(etiqueta, Modifier.weight(1f), color = Color.Gray, fontWeight = peso)
        Text(valor, fontWeight = peso)
    }
}

/**
 * Tag with a rounded background; white text unless colorTexto is given.
 */
@Composable
fun Etiqueta(texto: String, fondo: Color, colorTexto: Color = Color.White) {
    Text(
        texto, color = colorTexto, fontWeight = FontWeight.Bold, fontSize = 13.sp,
        modifier = Modifier.background(fondo, RoundedCornerShape(4.dp)).padding(horizontal = 8.dp, vertical = 2.dp)
    )
}

@Composable
fun Chip(texto: String, seleccionado: Boolean, onClick: () -> Unit) {
    // Thin wrapper: the state and the click go straight to FilterChip, with the text as its label.
    FilterChip(seleccionado, onClick, label = { Text(texto) })
}

/** Pide el código de configuración; [onOk] recibe lo escrito. */
@Composable
fun DialogoCodigo(titulo: String, cerrar: () -> Unit, onOk: (String) -> Unit) {
    // Kept only while the dialog is composed, so each new opening starts from an empty field.
    var codigo by remember { mutableStateOf("") }
    // Aceptar stays disabled until something non-blank is typed; neither onOk nor Aceptar closes
    // the dialog, so the caller must hide it itself.
    AlertDialog(
        onDismissRequest = cerrar,
        confirmButton = { TextButton(enabled = codigo.isNotBlank(), onClick = { onOk(codigo) }) { Text("Aceptar") } },
        dismissButton = { TextButton(onClick = cerrar) { Text("Cancelar") } },
        title = { Text(titulo) },
        text = {
            OutlinedTextField(
                value = codigo, onValueChange = { codigo = it }, label = { Text("Código") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true
            )
        }
    )
}

@Composable
fun labelStyle(): TextStyle = MaterialTheme.typography.labelLarge
