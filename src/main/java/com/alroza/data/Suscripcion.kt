package com.alroza.data

/** Suscripción del negocio al servicio (plan). */
data class Suscripcion(
    val plan: String,
    val planId: String,
    val vence: String,
    val estado: String,
    val diasRestantes: Int,
    val maxParqueos: Int?,
    val maxTurnos: Int?
)
