package com.alroza.printer

import java.io.ByteArrayOutputStream

/**
 * Constructor de `ByteArray` con comandos ESC/POS para una impresora térmica.
 *
 * Incluye soporte para caracteres acentuados en español mediante el manejo
 * de code page (CP437 / CP850). Usa API fluida: cada método devuelve `this`
 * para encadenar.
 */
class EscPosBuilder(
    /** Ancho en caracteres. 32 para 58 mm, 48 para 80 mm. */
    private val anchoCaracteres: Int = ANCHO_58MM,
    /** Code page a usar. CP437 por defecto. */
    private val codePage: CodePage = CodePage.CP437
) {
    /**
     * All commands accumulate here until build(), which returns a copy of the bytes so far.
     */
    private val buffer = ByteArrayOutputStream()

    companion object {
        // ── Comandos ESC/POS ───────────────────────────────────────────────────
        private const val ESC: Int = 0x1B
        private const val GS: Int = 0x1D

        private const val INIT_COMMAND: Int = 0x40              // ESC @
        private const val BOLD_COMMAND: Int = 0x45              // ESC E n
        private const val EMPHASIS: Int = 0x45                  // alias de BOLD
        private const val UNDERLINE_COMMAND: Int = 0x2D         // ESC - n (underline)
        private const val ALIGN_COMMAND: Int = 0x61             // ESC a n
        private const val FEED_COMMAND: Int = 0x64              // ESC d n (feed n líneas)
        private const val CODE_PAGE_COMMAND: Int = 0x74         // ESC t n
        private const val DRAWER_PULSE_COMMAND: Int = 0x70      // ESC p m t1 t2
        private const val CUT_COMMAND: Int = 0x56               // GS V m
        private const val BARCODE_HEIGHT_COMMAND: Int = 0x68    // GS h n
        private const val BARCODE_WIDTH_COMMAND: Int = 0x77     // GS w n
        private const val HRI_POSITION_COMMAND: Int = 0x48      // GS H n
        private const val BARCODE_PRINT_COMMAND: Int = 0x6B     // GS k m n [data]
        private const val CODE128: Int = 0x49                   // m para Code128
        private const val SIZE_COMMAND: Int = 0x21              // GS ! n

        // ── Alineaciones ───────────────────────────────────────────────────────
        private const val ALIGN_LEFT: Int = 0x00
        private const val ALIGN_CENTER: Int = 0x01
        private const val ALIGN_RIGHT: Int = 0x02

        // ── Tipos de corte ─────────────────────────────────────────────────────
        private const val CUT_TOTAL: Int = 0x00
        private const val CUT_PARCIAL: Int = 0x01

        // ── Anchos de papel ────────────────────────────────────────────────────
        const val ANCHO_58MM: Int = 32
        const val ANCHO_80MM: Int = 48

        // ── Tabla de code pages ────────────────────────────────────────────────
        enum class CodePage(val escPosId: Int) {
            /**
             * escPosId is the n sent with ESC t.
             */
            CP437(0),   // Code page 437: US + caracteres básicos
            CP850(2),   // Multilingual Latin 1
            WPC1252(16); // Windows-1252: Europa occidental

            /**
             * Convierte un carácter a byte: ASCII tal cual, el resto según
             * [CP437_TABLE] en CP437 y según el juego de caracteres Java de la
             * misma code page en las demás.
             * Para caracteres no soportados devolvemos un '?' y seguimos.
             */
            fun encode(c: Char): Byte = when {
                c.code in 0..127 -> c.code.toByte()   // ASCII idéntico en todas
                c == '\n' -> 0x0A                     // conserva saltos de línea
                this == CP437 -> CP437_TABLE[c]?.toByte() ?: '?'.code.toByte()
                else -> c.toString().toByteArray(charset(if (this == CP850) "IBM850" else "windows-1252"))[0]
            }
        }

        /**
         * Tabla de caracteres hispanos y símbolos → byte.
         */
        private val CP437_TABLE: Map<Char, Int> = mapOf(
            // Acentos minúsculos
            'á' to 0xA0, 'é' to 0x82, 'í' to 0xA1, 'ó' to 0xA2, 'ú' to 0xA3,
            // Acentos mayúsculos (CP437 solo tiene la É)
            'É' to 0x90,
            // Ñ y diéresis
            'ñ' to 0xA4, 'Ñ' to 0xA5,
            'ü' to 0x81, 'Ü' to 0x9A,
            // Símbolos varios
            '¡' to 0xAD, '¿' to 0xA8,
            'º' to 0xA7, 'ª' to 0xA6,
            '¢' to 0x9B, '£' to 0x9C, '¥' to 0x9D, '₧' to 0x9E, 'ƒ' to 0x9F,
            '°' to 0xF8, '·' to 0xFA, '±' to 0xF1, '÷' to 0xF6,
            '≈' to 0xF7, '√' to 0xFB, '∞' to 0xEC,
            // Bordes y cuadrados
            '═' to 0xCD, '║' to 0xBA, '╔' to 0xC9, '╗' to 0xBB,
            '╚' to 0xC8, '╝' to 0xBC, '─' to 0xC4, '│' to 0xB3
        )
    }

    // ── API pública ────────────────────────────────────────────────────────────

    /** Inicializa la impresora: reset + configura la code page elegida. */
    fun init(): EscPosBuilder {
        buffer.write(ESC); buffer.write(INIT_COMMAND)
        // ESC @ returns the printer to its power-on defaults, including the character table. The
        // ESC t that selects the code page must therefore come after it, or accented bytes print
        // from the default table.
        seleccionarCodePage()
        return this
    }

    /** Texto plano sin salto de línea al final. */
    fun text(texto: String): EscPosBuilder {
        buffer.write(encode(texto))
        return this
    }

    /** Texto + salto de línea. */
    fun textLine(texto: String): EscPosBuilder {
        // The line ends with ESC d 1 rather than a raw line-feed byte.
        text(texto)
        lineFeed()
        return this
    }

    /**
     * Activa o desactiva el "énfasis" (bold).
     */
    fun bold(activo: Boolean = true): EscPosBuilder {
        buffer.write(ESC); buffer.write(BOLD_COMMAND); buffer.write(if (activo) 1 else 0)
        return this
    }

    fun underline(activo: Boolean = true): EscPosBuilder {
        buffer.write(ESC); buffer.write(UNDERLINE_COMMAND); buffer.write(if (activo) 1 else 0)
        return this
    }

    /**
     * @param anchoMultiplicador 1..8 (1 = normal, 2 = doble ancho, etc.)
     * @param altoMultiplicador  1..8
     */
    fun textSize(anchoMultiplicador: Int = 1, altoMultiplicador: Int = 1): EscPosBuilder {
        val w = anchoMultiplicador.coerceIn(1, 8) - 1
        val h = altoMultiplicador.coerceIn(1, 8) - 1
        // Width goes in the high nibble and height in the low nibble, both zero-based. For
        // example, textSize(2, 3) gives w = 1 and h = 2, so n = (1 shl 4) or 2 = 0x12.
        // Out-of-range multipliers are clamped first, so n never exceeds 0x77.
        buffer.write(GS); buffer.write(SIZE_COMMAND); buffer.write((w shl 4) or h)
        return this
    }

    /** Vuelve al tamaño normal sin tocar otros atributos. */
    fun textSizeNormal(): EscPosBuilder = textSize(1, 1)

    // ── Alineación ─────────────────────────────────────────────────────────────
    fun alignLeft(): EscPosBuilder = alinear(ALIGN_LEFT)

    fun alignCenter(): EscPosBuilder = alinear(ALIGN_CENTER)

    fun alignRight(): EscPosBuilder = alinear(ALIGN_RIGHT)

    private fun alinear(modo: Int): EscPosBuilder {
        buffer.write(ESC); buffer.write(ALIGN_COMMAND); buffer.write(modo)
        return this
    }

    /** Avanza [n] líneas vacías. */
    fun lineFeed(n: Int = 1): EscPosBuilder {
        // A zero or negative n still feeds one line. Values above 255 wrap, because only the low
        // byte is written.
        val cantidad = n.coerceAtLeast(1)
        buffer.write(ESC); buffer.write(FEED_COMMAND); buffer.write(cantidad)
        return this
    }

    /** Línea separadora con `caracter` repetido el ancho del papel. */
    fun separator(caracter: Char = '-'): EscPosBuilder {
        // The line holds exactly anchoCaracteres characters, so it fills one printed row without
        // wrapping.
        return textLine(caracter.toString().repeat(anchoCaracteres))
    }

    /** Columnas alineadas: "texto izquierdo" con padding hasta alcanzar el ancho. */
    fun columns(izquierda: String, derecha: String): EscPosBuilder {
        val izq = izquierda.take(anchoCaracteres)
        val der = derecha.take(anchoCaracteres)
        // On 32 columns, "Total" (5) and "1.500" (5) get 22 spaces, which makes exactly 32. If
        // both sides together reach the width, one space is still kept, so the line is longer than
        // the paper.
        val espacios = (anchoCaracteres - izq.length - der.length).coerceAtLeast(1)
        return textLine(izq + " ".repeat(espacios) + der)
    }

    /**
     * Igual a [columns], pero rellena el espaciado intermedio con `relleno`
     * (por defecto ".").
     */
    fun columnsDotted(izquierda: String, derecha: String, relleno: Char = '.'): EscPosBuilder {
        val izq = izquierda.take(anchoCaracteres)
        val der = derecha.take(anchoCaracteres)
        val espacios = (anchoCaracteres - izq.length - der.length).coerceAtLeast(1)
        return textLine(izq + relleno.toString().repeat(espacios) + der)
    }

    // ── Cortes / cajón / códigos ───────────────────────────────────────────────

    /**
     * Avanza 3 líneas y corta (total o parcial).
     */
    fun cut(parcial: Boolean = false): EscPosBuilder {
        lineFeed(3)
        buffer.write(GS); buffer.write(CUT_COMMAND); buffer.write(if (parcial) CUT_PARCIAL else CUT_TOTAL)
        return this
    }

    /** Genera un pulso ESC p para abrir cajón: pin 1 usa m = 1, cualquier otro valor m = 0. */
    fun abrirCajon(pin: Int = 0): EscPosBuilder {
        // Only pin == 1 selects m = 1. Every other value, including negatives, falls back to m =
        // 0.
        val m = if (pin == 1) 0x01 else 0x00
        buffer.write(ESC); buffer.write(DRAWER_PULSE_COMMAND); buffer.write(m)
        buffer.write(0x19); buffer.write(0xFA) // t1 / t2
        return this
    }

    /**
     * Imprime un código de barras Code128. Con datos vacíos no escribe nada.
     */
    fun barcodeCode128(datos: String, altura: Int = 80): EscPosBuilder {
        if (datos.isEmpty()) return this
        // Altura
        buffer.write(GS); buffer.write(BARCODE_HEIGHT_COMMAND); buffer.write(altura.coerceIn(1, 255))
        // Ancho de módulo
        buffer.write(GS); buffer.write(BARCODE_WIDTH_COMMAND); buffer.write(2)
        // HRI abajo
        buffer.write(GS); buffer.write(HRI_POSITION_COMMAND); buffer.write(2)
        // Payload: "{B" selects code set B, which Code128 data must start with
        val payload = encode("{B$datos")
        buffer.write(GS); buffer.write(BARCODE_PRINT_COMMAND); buffer.write(CODE128)
        // The length goes out as a single byte, and write(Int) keeps only its low 8 bits, so n is
        // the payload size modulo 256. Because encode gives one byte per char, the size equals
        // datos.length + 2.
        buffer.write(payload.size); buffer.write(payload)
        return this
    }

    // ── Salida ─────────────────────────────────────────────────────────────────

    fun build(): ByteArray = buffer.toByteArray()

    /**
     * The count is bytes buffered so far, not printed characters.
     */
    val size: Int get() = buffer.size()

    /**
     * Only the bytes are cleared; width and code page stay. Call init() again if the new job needs
     * the reset and code-page selection.
     */
    fun reset(): EscPosBuilder = apply { buffer.reset() }

    // ── Helpers privados ───────────────────────────────────────────────────────

    private fun encode(texto: String): ByteArray {
        // The output has exactly one byte per UTF-16 char. A char outside ASCII and the table,
        // including each half of a surrogate pair, becomes '?'.
        val salida = ByteArray(texto.length)
        for (i in texto.indices) salida[i] = codePage.encode(texto[i])
        return salida
    }

    private fun seleccionarCodePage() {
        buffer.write(ESC); buffer.write(CODE_PAGE_COMMAND); buffer.write(codePage.escPosId)
    }
}
