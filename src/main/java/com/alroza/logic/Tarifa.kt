package com.alroza.logic

/** Tarifa de cobro de parqueo. */
data class Tarifa(
    val id: String,
    val nombre: String,
    val tipoVehiculo: String?,
    val modalidad: String,
    val monto: Double,
    val graciaMin: Int = 0,      // tiempo gratis en minutos
    val fraccionMin: Int = 60,   // minutos por fracción de cobro
    val topeDiario: Double? = null,
    val orden: Int = 0
)
