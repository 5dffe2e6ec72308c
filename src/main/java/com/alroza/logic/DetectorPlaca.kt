package com.alroza.logic

import java.util.Locale

/**
 * Detección de placas a partir de las líneas que devuelve OCR.
 *
 * Prueba TRES cosas por cada lectura:
 *   1. Cada línea por separado, normalizada y sin las líneas de ruido.
 *   2. Pares de líneas consecutivas concatenadas, para placas partidas entre dos líneas.
 *   3. Tokens (palabras) de cada línea, solos y unidos de 2 o 3 tokens consecutivos.
 * Después cada candidata pasa por [evaluar] (prefijo de letras + número, con corrección
 * de caracteres confundidos por el OCR) y la mejor (más puntaje) gana.
 */
object DetectorPlaca {

    data class Candidata(val placa: String, val puntaje: Int)

    private val letrasPorDigito = mapOf(
        '0' to 'O', '1' to 'I', '5' to 'S', '8' to 'B', '2' to 'Z', '6' to 'G', '4' to 'A', '7' to 'T'
    )
    private val digitosPorLetra = mapOf(
        'O' to '0', 'Q' to '0', 'D' to '0', 'U' to '0', 'I' to '1', 'L' to '1', 'J' to '1',
        'S' to '5', 'B' to '8', 'Z' to '2', 'G' to '6', 'T' to '7', 'A' to '4'
    )

    // Textos impresos en la placa que no forman parte del número; las líneas que
    // normalizadas son exactamente uno de estos se descartan.
    private val ruido = setOf("REPUBLICADOMINICANA", "REPUBLICA", "DOMINICANA", "PRIVADO", "PUBLICO", "RD")

    /**
     * Devuelve la mejor candidata entre las líneas dadas, o null.
     */
    fun detectar(lineas: List<String>): Candidata? {
        val unidades = linkedSetOf<String>()

        // Nivel 1: cada línea normalizada por separado.
        val normalizadas = lineas.map { limpiar(it) }.filter { it.isNotEmpty() && it !in ruido }
        unidades.addAll(normalizadas)

        // Nivel 1.5: cada línea tokenizada por separadores (espacios, puntuación, etc).
        // Además de cada token se prueban uniones de 2 o 3 tokens consecutivos.
        for (linea in lineas) {
            val tokens = linea.uppercase(Locale.ROOT).split(Regex("[^A-Z0-9]+")).filter { it.isNotEmpty() }
            for (i in tokens.indices) {
                // k runs from i+1 to at most i+2, so for tokens A, B, C it adds AB, ABC and BC.
                // The last token gets no join because the range is empty.
                for (k in i + 1..minOf(i + 2, tokens.size - 1)) {
                    unidades.add(tokens.subList(i, k + 1).joinToString(""))
                }
            }
            unidades.addAll(tokens)
        }
        // Nivel 2: pares de líneas consecutivas (código roto entre líneas).
        for (i in 0 until normalizadas.size - 1) unidades.add(normalizadas[i] + normalizadas[i + 1])

        /**
         * Units are kept in insertion order, and maxByOrNull keeps the first of equal scores. So
         * on a tie a whole line beats a token, and a token beats a joined pair of lines.
         */
        return unidades.mapNotNull { evaluar(it) }.maxByOrNull { it.puntaje }
    }

    fun limpiar(t: String): String =
        t.uppercase(Locale.ROOT).filter { it in 'A'..'Z' || it in '0'..'9' }

    fun evaluar(s0: String): Candidata? {
        if (s0.length !in 6..8) return null
        var mejor: Candidata? = null
        // Prefijo de 1 a 3 letras seguido de dígitos.
        for (n in 1..3) {
            val suf = s0.length - n
            if (suf !in 3..6) continue
            val prefijo = s0.take(n).map { if (it.isDigit()) letrasPorDigito[it] ?: '#' else it }.joinToString("")
            val sufijo = s0.drop(n).map { if (it.isLetter()) digitosPorLetra[it] ?: '#' else it }.joinToString("")
            // '#' marks a character with no mapping, such as 'K' in the number part, and rules
            // this split out.
            if ('#' in prefijo || '#' in sufijo) continue
            // Puntaje base según la forma (largo del prefijo de letras, largo del número):
            //   prefijo=1, sufijo=6    → 100
            //   prefijo=2, sufijo=5..6 → 85
            //   prefijo=1, sufijo=5    → 70
            //   prefijo=3, sufijo=3..4 → 50
            // Cada carácter que hubo que corregir resta 12; por debajo de 40 se descarta.
            val base = when {
                n == 1 && suf == 6 -> 100
                n == 2 && suf in 5..6 -> 85
                n == 1 && suf == 5 -> 70
                n == 3 && suf in 3..4 -> 50
                else -> continue
            }
            // Counts every corrected character. For "4123456" the '4' becomes 'A', giving
            // 100-12=88.
            val incertidumbre = s0.take(n).count { it.isDigit() } + s0.drop(n).count { it.isLetter() }
            val c = Candidata(prefijo + sufijo, base - incertidumbre * 12)
            // Strict > means that on a tie the shorter letter prefix is kept.
            if (mejor == null || c.puntaje > mejor.puntaje) mejor = c
        }
        // Prefix-3 shapes (base 50) survive only with no corrections, since 50-12=38. Shapes with
        // base 70 allow two corrections (46) but not three (34).
        return if (mejor != null && mejor.puntaje >= 40) mejor else null
    }

    /** Devuelve la placa solo cuando aparece al menos [necesarias] veces en las últimas [ventana] lecturas. */
    class Estabilizador(
        private val necesarias: Int = 3,
        private val ventana: Int = 6
    ) {
        private val ultimas = ArrayDeque<String>()
        fun agregar(placa: String?): String? {
            // A null reading is stored as "" so it still takes a slot and pushes older readings
            // out of the window.
            ultimas.addLast(placa.orEmpty())
            while (ultimas.size > ventana) ultimas.removeFirst()
            if (placa == null) return null
            return if (ultimas.count { it == placa } >= necesarias) placa else null
        }
        fun reiniciar() = ultimas.clear()
    }
}
