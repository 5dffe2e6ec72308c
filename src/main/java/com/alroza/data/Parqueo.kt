/*
 * Plain lot settings read from the session JSON; tipos lists the vehicle types.
 */
package com.alroza.data

data class Parqueo(
    val id: String,
    val nombre: String,
    val direccion: String,
    val telefono: String,
    val capacidad: Int,
    val encabezado: String,
    val pie: String,
    val moneda: String,
    val tipos: List<String>,
)
