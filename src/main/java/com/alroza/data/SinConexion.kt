/*
 * Exception with a fixed no-internet message, optionally chaining the underlying cause.
 */
package com.alroza.data

class SinConexion(causa: Throwable? = null) : Exception("Sin conexión a internet", causa)
