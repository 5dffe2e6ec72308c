/*
 * Pins Tarifador's pure functions to fixed numbers: the charges from calcular by modality, grace,
 * fraction and daily cap; the choice and order of rates for a vehicle type from aplicables; and
 * the duration, plate and minute helpers.
 */
package com.alroza.logic

import com.alroza.logic.Tarifador.calcular
import org.junit.Assert.assertEquals
import org.junit.Test

/** The charge rules of Tarifador, one case per branch. */
class TarifadorTest {
    private fun hora(monto: Double = 10.0, gracia: Int = 0, fraccion: Int = 60, tope: Double? = null) =
        Tarifa("h", "Hora", null, "hora", monto, gracia, fraccion, tope)

    @Test fun graciaYFija() {
        assertEquals(100.0, calcular(Tarifa("f", "Fija", null, "fija", 100.0, graciaMin = 30), 10), 0.0)
        assertEquals(0.0, calcular(hora(gracia = 15), 15), 0.0)
    }

    @Test fun porHorasYFracciones() {
        assertEquals(10.0, calcular(hora(), 60), 0.0)
        // For 61 minutes at 10 per hour with 20-minute fractions, one hour is 10 and the started
        // fraction adds 10/3, shown as 13.33.
        assertEquals(13.33, calcular(hora(fraccion = 20), 61), 0.0)
        // fraction clamped to 1..60 minutes
        assertEquals(30.5, calcular(hora(30.0, fraccion = 0), 61), 0.0)
        assertEquals(60.0, calcular(hora(30.0, fraccion = 90), 61), 0.0)
    }

    @Test fun topeDiario() {
        // 1500 minutes is a capped first day of 50 plus 60 minutes at 10; in the last case a cap
        // of 0 leaves 25 hours at 10 uncapped, 250.
        assertEquals(60.0, calcular(hora(tope = 50.0), 1500), 0.0)
        assertEquals(100.0, calcular(hora(tope = 50.0), 1440 + 600), 0.0)
        assertEquals(100.0, calcular(hora(tope = 50.0), 2880), 0.0)
        assertEquals(250.0, calcular(hora(tope = 0.0), 1500), 0.0)
    }

    @Test fun porDiaIniciado() {
        val dia = Tarifa("d", "Día", null, "dia", 200.0)
        assertEquals(200.0, calcular(dia, 1), 0.0)
        assertEquals(400.0, calcular(dia, 1441), 0.0)
    }

    @Test fun aplicablesPrimeroLasDelTipo() {
        val g = Tarifa("g", "G", null, "hora", 1.0, orden = 0)
        val c2 = Tarifa("c2", "C2", "Carro", "hora", 1.0, orden = 2)
        val c1 = Tarifa("c1", "C1", "carro", "hora", 1.0, orden = 1)
        val m = Tarifa("m", "M", "Moto", "hora", 1.0)
        // Type names match without regard to case and Moto is left out; typed rates come first by
        // orden, then the rate with no type.
        assertEquals(listOf("c1", "c2", "g"), Tarifador.aplicables(listOf(g, m, c2, c1), "Carro").map { it.id })
    }

    @Test fun duracionPlacaYMinutos() {
        assertEquals("0 min", Tarifador.duracion(0))
        assertEquals("1 d", Tarifador.duracion(1440))
        assertEquals("2 d 3 h 40 min", Tarifador.duracion(2 * 1440 + 3 * 60 + 40))
        assertEquals("A123456", Tarifador.normalizarPlaca(" a-12 3.456 "))
        // 119,999 gives 1, dropping the partial minute, and an end before the start gives 0, not a
        // negative.
        assertEquals(1L, Tarifador.minutos(0, 119_999))
        assertEquals(0L, Tarifador.minutos(120_000, 0))
    }
}
