/*
 * No-argument action that puts user u into the shared clavePara state.
 */
package com.alroza.ui

import androidx.compose.runtime.MutableState

import com.alroza.data.UsuarioTurno

internal class UsuariosClaveAccion(
    private val u: UsuarioTurno,
    private val clavePara: MutableState<UsuarioTurno?>
) : () -> Unit {
    override fun invoke() {
        clavePara.value = u
    }
}
