package com.alroza.printer

/**
 * Representación mínima de una impresora: nombre y dirección MAC.
 */
data class DispositivoImpresora(
    val nombre: String,
    val mac: String,
)
