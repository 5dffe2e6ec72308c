/*
 * Compares the bytes EscPosBuilder emits, written as hex pairs, for printer setup, text size,
 * two-column lines, code-page character mapping, Code 128 barcodes and the paper cut.
 */
package com.alroza.printer

import com.alroza.printer.EscPosBuilder.Companion.CodePage
import org.junit.Assert.assertEquals
import org.junit.Test

/** ESC/POS bytes of the builder. */
class EscPosBuilderTest {
    private fun bytes(vararg b: Int) = b.joinToString(" ") { "%02X".format(it) }
    /**
     * %02X on a Kotlin Byte prints its unsigned 8-bit value, so 0xA0 shows as A0 and not as a
     * negative number.
     */
    private fun hex(b: EscPosBuilder) = b.build().joinToString(" ") { "%02X".format(it) }
    private val fin = " 1B 64 01"

    @Test fun inicioYTamano() {
        assertEquals(bytes(0x1B, 0x40, 0x1B, 0x74, 2), hex(EscPosBuilder(codePage = CodePage.CP850).init()))
        // The size byte holds width minus one in the high nibble and height minus one in the low:
        // 2 by 3 gives 12, and 9 by 0 is clamped to 8 by 1, giving 70.
        assertEquals(bytes(0x1D, 0x21, 0x12, 0x1D, 0x21, 0x70), hex(EscPosBuilder().textSize(2, 3).textSize(9, 0)))
    }

    @Test fun columnas() {
        // Default width is 32 columns, here 5 + 22 spaces + 5; dropLast(3) strips the line feed
        // shown in fin.
        assertEquals("Total" + " ".repeat(22) + "1.500", String(EscPosBuilder().columns("Total", "1.500").build(), Charsets.US_ASCII).dropLast(3))
        val largo = "x".repeat(30)
        // 30 + 5 characters exceed 32, so the two parts are joined by a single space.
        assertEquals("$largo 12345", String(EscPosBuilder().columns(largo, "12345").build(), Charsets.US_ASCII).dropLast(3))
    }

    @Test fun acentosYDesconocidos() {
        assertEquals(bytes(0xA0, 0xA5, 'x'.code, '?'.code) + fin, hex(EscPosBuilder().textLine("áÑx☺")))
        // Each code page takes its own byte for a character, and one it lacks becomes '?'.
        assertEquals(bytes(0x90, '?'.code), hex(EscPosBuilder().text("ÉÁ")))
        assertEquals(bytes(0xB5, 0xBD), hex(EscPosBuilder(codePage = CodePage.CP850).text("Á¢")))
        assertEquals(bytes(0xE1, 0xC1, 0x80), hex(EscPosBuilder(codePage = CodePage.WPC1252).text("áÁ€")))
    }

    @Test fun codigoDeBarrasYCorte() {
        assertEquals("1D 68 50 1D 77 02 1D 48 02 1D 6B 49 05 7B 42 41 42 43", hex(EscPosBuilder().barcodeCode128("ABC")))
        assertEquals("", hex(EscPosBuilder().barcodeCode128("")))
        assertEquals("1B 64 03 1D 56 01", hex(EscPosBuilder().cut(parcial = true)))
    }
}
