/*
 * Reprints a stay's ticket, showing a notice only when printing reports success.
 */
package com.alroza.ui

import com.alroza.data.Estancia

// Reimprimir el ticket.
suspend fun imprimirEstancia(vm: AppVM, estancia: Estancia) {
            if (vm.imprimir(estancia, true)) vm.aviso.value = "Impreso"
        }
