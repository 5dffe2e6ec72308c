package com.alroza.ui

import com.alroza.data.Parqueo

/**
 * Abre el parqueo [p] desde Mis parqueos: lo marca como el parqueo actual y navega a su pantalla.
 */
internal class AbrirParqueoAccion(
    private val vm: AppVM,
    private val p: Parqueo,
) : (() -> Unit) {
    override fun invoke() {
        // Store the id before navigating so the Parqueo screen opens on p.
        vm.repo.parqueoId = p.id
        vm.ir(Pantalla.Parqueo)
    }
}
