package com.alroza.ui

import androidx.compose.runtime.MutableState

import com.alroza.data.UsuarioTurno

/** Activa/desactiva un usuario y fuerza la recarga de la lista. */
suspend fun usuariosEditarYRecargar(
    vm: AppVM,
    codigo: String,
    u: UsuarioTurno,
    act: Boolean,
    recarga: MutableState<Int>
) {
    vm.repo.editarUsuario(codigo, u.id, act, null)
    // This bump signals the reload and is skipped if editarUsuario throws.
    recarga.value = recarga.value + 1
}
