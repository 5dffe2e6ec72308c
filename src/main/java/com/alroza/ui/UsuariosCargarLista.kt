package com.alroza.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.alroza.data.UsuarioTurno

/** Recarga la lista de usuarios desde el repositorio. */
suspend fun usuariosCargarLista(
    vm: AppVM,
    lista: SnapshotStateList<UsuarioTurno>
) {
    // Users are fetched before clearing, so a failing load leaves the old list intact.
    val usuarios = vm.repo.usuarios()
    lista.clear(); lista.addAll(usuarios)
}
