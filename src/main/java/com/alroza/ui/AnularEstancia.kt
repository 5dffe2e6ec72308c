package com.alroza.ui

import androidx.compose.runtime.MutableState

import com.alroza.data.Estancia

// Anular el recibo con el código y motivo dados; luego oculta la anulación
// y fuerza la recarga del detalle.
suspend fun anularEstancia(vm: AppVM, estancia: Estancia, codigo: String, motivo: String, anular: MutableState<Boolean>, recarga: MutableState<Int>) {
            // If anular throws, the form stays open and the detail isn't reloaded.
            vm.repo.anular(estancia, codigo, motivo); anular.value = false; recarga.value++
            vm.aviso.value = "Recibo anulado"
        }
