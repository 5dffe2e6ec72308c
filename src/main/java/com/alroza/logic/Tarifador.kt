package com.alroza.logic

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * Motor de cobro.
 */
object Tarifador {

    /**
     * Partial minutes are dropped; an exit before entry gives 0.
     */
    fun minutos(entradaMs: Long, salidaMs: Long): Long =
        max(0L, (salidaMs - entradaMs) / 60_000L)

    /**
     * "fija"  → esa tarifa completa, se ignora la gracia.
     * otras   → dentro de la gracia se cobra cero; la primera hora = monto,
     *           después por fracciones iniciadas; si hay topeDiario, cada
     *           1440 min se cobran como tope y el resto no lo supera.
     * "dia"   → cada día iniciado cuenta entero, mínimo uno; 18h = un día entero.
     */
    fun calcular(t: Tarifa, minutos: Long): Double {
        // Grace never applies to "fija"; a stay exactly at the grace limit is free.
        if (t.modalidad != "fija" && minutos <= t.graciaMin) return 0.0
        val crudo = when (t.modalidad) {
            "fija" -> t.monto
            "dia" -> max(1L, ceil(minutos.toDouble() / 1440.0).toLong()) * t.monto
            else -> {
                // A zero or negative cap counts as no cap.
                val tope = t.topeDiario?.takeIf { it > 0 }
                if (tope == null) porHoras(t, minutos)
                else {
                    val dias = minutos / 1440L
                    val resto = minutos % 1440L
                    // Each full day costs the cap; the leftover is billed hourly but never above
                    // it. Cap 50, rate 10, 1500 min: 50 + min(50, 10) = 60.
                    dias * tope + if (resto == 0L) 0.0 else min(tope, porHoras(t, resto))
                }
            }
        }
        return redondear(crudo)
    }

    private fun porHoras(t: Tarifa, minutos: Long): Double {
        if (minutos <= 0) return 0.0
        if (minutos <= 60) return t.monto
        // Clamping keeps a zero fraction from dividing by zero.
        val fraccion = t.fraccionMin.coerceIn(1, 60).toDouble()
        val adicionales = ceil((minutos - 60) / fraccion)
        // Each started fraction costs its share of the hourly rate. Rate 10, fraction 15, 75 min:
        // 10 + 1·10·15/60 = 12.5.
        return t.monto + adicionales * t.monto * fraccion / 60.0
    }

    /** Redondeo a 2 decimales. */
    fun redondear(v: Double): Double =
        (v * 100).roundToLong() / 100.0

    /**
     * Qué tarifas aplican a un vehículo: primero las específicas de su tipo
     * (ordenadas por `orden`), después las generales (ídem).
     */
    fun aplicables(tarifas: List<Tarifa>, tipo: String): List<Tarifa> =
        tarifas
            .filter { it.tipoVehiculo == null || it.tipoVehiculo.equals(tipo, true) }
            .sortedWith(compareBy({ if (it.tipoVehiculo != null) 0 else 1 }, { it.orden }))

    /** "2 d 3 h 40 min" */
    fun duracion(minutos: Long): String {
        val d = minutos / 1440
        val h = (minutos % 1440) / 60
        val m = minutos % 60
        return buildList {
            if (d > 0) add("$d d")
            if (h > 0) add("$h h")
            // Zero minutes prints "0 min", never an empty string.
            if (m > 0 || (d == 0L && h == 0L)) add("$m min")
        }.joinToString(" ")
    }

    fun normalizarPlaca(t: String): String =
        t.uppercase().filter { it.isLetterOrDigit() }

}
