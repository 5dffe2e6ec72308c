/*
 * Immutable value holder; cliente may be null, and desde and hasta stay unparsed strings.
 */
package com.alroza.logic

data class Abono(
    val id: String,
    val placa: String,
    val cliente: String?,
    val periodo: String,
    val monto: Double,
    val desde: String,
    val hasta: String
)
