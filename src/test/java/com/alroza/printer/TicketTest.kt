/*
 * Checks Ticket's output for one fixed parking lot and one closed 90-minute stay: the ESC/POS
 * receipt, searched as text, the plain-text version, and the money and time formatting helpers.
 */
package com.alroza.printer

import com.alroza.data.Estancia
import com.alroza.data.Parqueo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The receipt: discount lines, copy mark, paper width; the plain text; money and time formats. */
class TicketTest {
    private val p = Parqueo("p", "Centro", "Calle 1", "809", 10, "Bienvenido", "Gracias", "RD$", listOf("Carro"))
    // 2025-01-01 16:05 UTC = 12:05 PM in Santo Domingo (UTC-4)
    private val e = Estancia("e", "p", "A123456", "Carro", 1_735_747_500_000, salida = 1_735_747_500_000 + 90 * 60_000,
        minutos = 90, tarifa = "Hora", monto = 150.0, formaPago = "efectivo", recibo = "R1", estado = "cerrada")
    /**
     * ISO-8859-1 maps each byte to one character, so parts of the printed layout can be searched
     * as substrings.
     */
    private fun recibo(e: Estancia, papel80: Boolean = false, copia: Boolean = false) =
        String(Ticket.recibo(p, e, papel80, copia), Charsets.ISO_8859_1)

    @Test fun reciboConYSinDescuento() {
        val sin = recibo(e)
        assertFalse("Descuento:" in sin || "Subtotal:" in sin || "COPIA" in sin)
        // Label, padding and amount fill 32 columns on the default paper: 6 + 16 + 10.
        assertTrue("TOTAL:" + " ".repeat(16) + "RD$ 150.00" in sin)
        val con = recibo(e.copy(descuento = 25.0), copia = true)
        assertTrue("Subtotal:" + " ".repeat(13) + "RD$ 150.00" in con)
        // A discount of 25 adds Subtotal and Descuento lines, each also 32 wide, and the total
        // drops to 125.
        assertTrue("Descuento:" + " ".repeat(12) + "-RD$ 25.00" in con)
        assertTrue("TOTAL:" + " ".repeat(16) + "RD$ 125.00" in con)
        assertTrue("*** COPIA ***" in con)
    }

    @Test fun papelDe80UsaCuarentaYOchoColumnas() {
        assertTrue("-".repeat(48) in recibo(e, papel80 = true))
        // On 80 mm paper the same line spans 48 columns: 6 + 32 + 10.
        assertTrue("TOTAL:" + " ".repeat(32) + "RD$ 150.00" in recibo(e, papel80 = true))
    }

    /**
     * The text form shows no subtotal, capitalizes the payment method and gives 90 minutes as 1 h
     * 30 min; 150 less 5 gives 145.
     */
    @Test fun textoPlano() {
        assertEquals("""
            *Centro*
            Calle 1
            Recibo: R1
            Placa: *A123456* (Carro)
            Entrada: 01/01/2025 12:05 PM
            Salida: 01/01/2025 01:35 PM
            Tiempo: 1 h 30 min
            Tarifa: Hora
            Descuento: RD$ 5.00
            *Total: RD$ 145.00*
            Pago: Efectivo
            Gracias
        """.trimIndent() + "\n", Ticket.texto(p, e.copy(descuento = 5.0)))
    }

    @Test fun dineroYHora() {
        assertEquals("RD$ 1,234.50", Ticket.dinero("RD$", 1234.5))
        assertEquals("01/01/2025 12:05 PM", Ticket.hora(e.entrada))
        assertEquals("-", Ticket.hora(null))
    }
}
