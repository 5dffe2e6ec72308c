package com.alroza.ui

import androidx.compose.runtime.MutableState

/**
 * Disparo de «Entrar» en Login: inicia sesión, sincroniza en silencio y deja como raíz Parqueo si ya había
 * un parqueo elegido, o Mis parqueos si no. Al terminar, con o sin error, apaga el indicador de carga.
 */
internal suspend fun iniciarSesionAccion(
    vm: AppVM,
    usuario: MutableState<String>,
    clave: MutableState<String>,
    cargando: MutableState<Boolean>,
) {
    // If login or sync throws, no root is set and the exception propagates, but the loading flag
    // is still cleared.
    try {
        vm.repo.iniciarSesion(usuario.value, clave.value)
        vm.repo.sincronizarSilencioso()
        // Read only after the sync has completed.
        vm.raiz(if (vm.repo.parqueoActual() != null) Pantalla.Parqueo else Pantalla.MisParqueos)
    } finally {
        cargando.value = false
    }
}
