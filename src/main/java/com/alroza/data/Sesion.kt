/*
 * Immutable session record holding role, user, subscription and the list of lots.
 */
package com.alroza.data

data class Sesion(
    val rol: String,
    val usuarioId: String,
    val nombre: String,
    val suscripcion: Suscripcion,
    val parqueos: List<Parqueo>,
) {
    /**
     * True only for the exact, case-sensitive role string "dueno".
     */
    val esDueno: Boolean get() = rol == "dueno"
}
