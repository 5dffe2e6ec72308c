/*
 * Callback that takes the new active flag. It passes vm.ejecutar a job that updates user u under
 * codigo and then increments recarga.
 */
package com.alroza.ui

import androidx.compose.runtime.MutableState

import com.alroza.data.UsuarioTurno

internal class UsuariosActivarAccion(
    private val vm: AppVM,
    private val codigo: String,
    private val u: UsuarioTurno,
    private val recarga: MutableState<Int>
) : Function1<Boolean, Unit> {
    override fun invoke(activo: Boolean) {
        vm.ejecutar{ usuariosEditarYRecargar(vm, codigo, u, activo, recarga) }
    }
}
