package com.alroza.ui

import androidx.compose.runtime.MutableState

/**
 * Acción “Crear parqueo” del diálogo: registra el parqueo con los datos del formulario (capacidad 20 si no
 * es un número), cierra el diálogo, sincroniza en silencio y abre la pantalla del parqueo.
 */
internal suspend fun crearParqueoAccion(
    vm: AppVM,
    cerrar: () -> Unit,
    nombre: MutableState<String>,
    capacidad: MutableState<String>,
    codigo: MutableState<String>,
) {
    // The name is trimmed but the code is passed as typed; a blank or non-numeric capacity such as
    // "veinte" becomes 20.
    vm.repo.crearParqueo(
        nombre.value.trim(),
        capacidad.value.toIntOrNull() ?: 20,
        codigo.value,
    )
    // The dialog closes before the sync, and navigation waits until the sync returns.
    cerrar()
    vm.repo.sincronizarSilencioso()
    vm.ir(Pantalla.Parqueo)
}
