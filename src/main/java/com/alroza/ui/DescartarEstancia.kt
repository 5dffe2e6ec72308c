package com.alroza.ui

import com.alroza.data.Estancia

// Descartar la estancia y volver a la pantalla anterior.
suspend fun descartarEstancia(vm: AppVM, estancia: Estancia) {
            // Goes back only after the discard call returns without throwing.
            vm.repo.descartar(estancia); vm.atras()
        }
