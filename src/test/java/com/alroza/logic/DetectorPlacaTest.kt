/*
 * Checks the DetectorPlaca object: detectar picks a plate from OCR text lines, evaluar scores one
 * string and may correct look-alike characters, and Estabilizador reports a plate only once enough
 * recent readings agree.
 */
package com.alroza.logic

import com.alroza.logic.DetectorPlaca.Candidata
import com.alroza.logic.DetectorPlaca.detectar
import com.alroza.logic.DetectorPlaca.evaluar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** OCR lines to a plate: where a candidate comes from, corrections and their thresholds, ties. */
class DetectorPlacaTest {
    @Test fun fuentesDeCandidatas() {
        assertEquals(Candidata("A123456", 100), detectar(listOf("a-123456")))
        assertEquals("A123456", detectar(listOf("PLACA A123456 RD"))?.placa)
        assertEquals("G123456", detectar(listOf("G 123 456 X"))?.placa)
        assertEquals("A123456", detectar(listOf("A12", "RD", "3456"))?.placa)
    }

    @Test fun correccionesYUmbrales() {
        assertEquals(Candidata("A123456", 88), evaluar("4123456"))
        assertEquals(Candidata("A123455", 88), evaluar("A12345S"))
        assertEquals(Candidata("ABC120", 50), evaluar("ABC120"))
        assertNull(evaluar("ABC12O"))
        assertEquals(Candidata("A12548", 46), evaluar("A12S4B"))
        assertNull(evaluar("A12345K"))
    }

    @Test fun empateGanaLaLineaEntera() {
        assertEquals("B123456", detectar(listOf("XX A123456", "B123456"))?.placa)
    }

    /**
     * With three needed in a window of four, the fourth reading sees A1, A1, null, A1 and reports
     * A1; the next windows hold only two A1 because nulls take slots, so they give null.
     */
    @Test fun estabilizadorCuentaLasLecturasNulas() {
        val e = DetectorPlaca.Estabilizador(necesarias = 3, ventana = 4)
        assertEquals(listOf(null, null, null, "A1", null, null), listOf("A1", "A1", null, "A1", null, "A1").map { e.agregar(it) })
    }
}
