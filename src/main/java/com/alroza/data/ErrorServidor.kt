package com.alroza.data

/** Error devuelto por el servidor; conserva el código recibido. */
class ErrorServidor(mensaje: String, val codigo: Int = 0) : Exception(mensaje)
