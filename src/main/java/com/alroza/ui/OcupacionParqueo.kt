package com.alroza.ui

import com.alroza.data.ResumenParqueo

/**
 * Fracción de ocupación de una tarjeta de parqueo: vehículos dentro ÷ capacidad.
 * Devuelve 0 si la capacidad no es positiva (sin división por cero).
 */
internal class OcupacionParqueo(private val r: ResumenParqueo) : (() -> Float) {
    /**
     * For example, 15 inside with capacity 20 gives 0.75; the result can exceed 1 when dentro
     * exceeds capacidad.
     */
    override fun invoke(): Float = if (r.capacidad > 0) r.dentro.toFloat() / r.capacidad.toFloat() else 0f
}
