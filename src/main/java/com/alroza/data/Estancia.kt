/*
 * Room row for one vehicle stay in a lot, from entry to exit; pendiente holds bits for changes
 * still to upload, and estado tracks the stay's stage.
 */
package com.alroza.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Registro del parqueo (entrada/salida de vehículos). */
@Entity(tableName = "estancias")
data class Estancia(
    @PrimaryKey val id: String,
    val parqueoId: String,
    val placa: String,
    val tipo: String,
    val entrada: Long,
    val nombreEntrada: String? = null,
    val salida: Long? = null,
    val nombreSalida: String? = null,
    val usuarioSalida: String? = null,
    val minutos: Long? = null,
    val tarifa: String? = null,
    val monto: Double? = null,
    val descuento: Double = 0.0,
    val formaPago: String? = null,
    val recibo: String? = null,
    val estado: String = "dentro",
    val nota: String? = null,
    val pendiente: Int = 0,
    val error: String? = null,
) {
    /**
     * Computed on read, not stored: monto 150.0 with descuento 20.0 gives 130.0, and a null monto
     * counts as 0.
     */
    val total: Double
        get() = (monto ?: 0.0) - descuento
}
