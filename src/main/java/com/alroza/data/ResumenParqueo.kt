/*
 * Immutable value record of one lot's capacity, occupancy, today's exits and today's income.
 */
package com.alroza.data

data class ResumenParqueo(
    val id: String,
    val nombre: String,
    val capacidad: Int,
    val dentro: Int,
    val salidasHoy: Int,
    val ingresosHoy: Double,
)
