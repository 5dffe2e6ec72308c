/*
 * Immutable value holder whose generated equals, hashCode and copy cover all four fields.
 */
package com.alroza.data

data class UsuarioTurno(
    val id: String,
    val usuario: String,
    val nombre: String,
    val activo: Boolean
)
