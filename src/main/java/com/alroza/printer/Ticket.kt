/*
 * Builds parking exit receipts and a printer test page as ESC/POS bytes through EscPosBuilder,
 * plus a plain-text version of the same receipt. recibo and prueba pick the column width from
 * papel80, then chain builder calls from init through the content to lineFeed and cut, and finish
 * with build. The hora, dinero and formaPago helpers format values the same way for both the
 * ESC/POS and text outputs. Times are always rendered in ZONA_RD rather than the device's zone.
 */
package com.alroza.printer

import com.alroza.data.Estancia
import com.alroza.data.Parqueo
import com.alroza.data.ZONA_RD
import com.alroza.logic.Tarifador
import java.io.IOException
import java.text.NumberFormat
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Construye el contenido del ticket, tanto en ESC/POS con [EscPosBuilder] como en texto plano.
 */
object Ticket {

    /**
     * A 12-hour clock with an AM/PM marker; Locale.US fixes the marker text. withZone is required
     * because an Instant carries no zone, and formatting its date fields without one would throw.
     */
    private val fmtFecha: DateTimeFormatter =
        DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm a", Locale.US).withZone(ZONA_RD)

    /**
     * A null timestamp, such as a stay with no exit yet, prints as "-".
     */
    fun hora(ms: Long?): String = ms?.let { fmtFecha.format(Instant.ofEpochMilli(it)) } ?: "-"

    /**
     * US grouping with exactly two decimals, so dinero("$", 1234.5) gives "$ 1,234.50". A new
     * NumberFormat is created on each call.
     */
    fun dinero(moneda: String, v: Double): String =
        "$moneda ${NumberFormat.getNumberInstance(Locale.US).apply { minimumFractionDigits = 2; maximumFractionDigits = 2 }.format(v)}"

    /**
     * Known payment codes get a display label, unknown codes pass through unchanged, and null
     * becomes "-".
     */
    private fun formaPago(f: String?): String = when (f) {
        "efectivo" -> "Efectivo"
        "tarjeta" -> "Tarjeta"
        "transferencia" -> "Transferencia"
        "abono" -> "Abonado"
        else -> f ?: "-"
    }

    /** Recibo de salida en ESC/POS; [papel80] usa 48 columnas en lugar de 32. */
    @Throws(IOException::class)
    fun recibo(p: Parqueo, e: Estancia, papel80: Boolean, copia: Boolean = false): ByteArray {
        val w = if (papel80) EscPosBuilder.ANCHO_80MM else EscPosBuilder.ANCHO_58MM
        val b = EscPosBuilder(w)
        b.init()
            .alignCenter().bold().textSize(2, 2).textLine(p.nombre).textSizeNormal().bold(false)
        // Header lines are printed one per row, with blank lines dropped.
        p.encabezado.lines().filter { it.isNotBlank() }.forEach { b.textLine(it) }
        if (p.direccion.isNotBlank()) b.textLine(p.direccion)
        if (p.telefono.isNotBlank()) b.textLine("Tel: ${p.telefono}")
        // Only reprints pass copia = true, which marks the ticket as a copy.
        if (copia) b.bold().textLine("*** COPIA ***").bold(false)
        b.separator().alignLeft()
        b.columns("Recibo:", e.recibo ?: "-")
        b.alignCenter().bold().textSize(2, 2).textLine(e.placa).textSizeNormal().bold(false).alignLeft()
        b.columns("Vehiculo:", e.tipo)
        b.columns("Entrada:", hora(e.entrada))
        b.columns("Salida:", hora(e.salida))
        // A missing minute count is shown as a zero duration.
        b.columns("Tiempo:", Tarifador.duracion(e.minutos ?: 0L))
        b.columns("Tarifa:", e.tarifa ?: "-")
        b.separator()
        // Subtotal and discount rows appear only when a discount exists. Subtotal comes from
        // monto, while the TOTAL row below always uses total.
        if (e.descuento > 0) {
            b.columns("Subtotal:", dinero(p.moneda, e.monto ?: 0.0))
            b.columns("Descuento:", "-" + dinero(p.moneda, e.descuento))
        }
        // The total prints bold at double height. Size and bold are reset right after, or every
        // following row would stay enlarged.
        b.bold().textSize(1, 2).columns("TOTAL:", dinero(p.moneda, e.total))
            .textSizeNormal().bold(false)
        b.columns("Pago:", formaPago(e.formaPago))
        b.columns("Atendio:", e.nombreSalida ?: "-")
        b.separator().alignCenter()
        p.pie.lines().filter { it.isNotBlank() }.forEach { b.textLine(it) }
        b.textLine("AlroZa")
        // Feeds three blank lines before the cut command.
        b.lineFeed(3).cut()
        return b.build()
    }

    /** Recibo en texto plano. */
    fun texto(p: Parqueo, e: Estancia): String = buildString {
        appendLine("*${p.nombre}*")
        if (p.direccion.isNotBlank()) appendLine(p.direccion)
        appendLine("Recibo: ${e.recibo}")
        appendLine("Placa: *${e.placa}* (${e.tipo})")
        appendLine("Entrada: ${hora(e.entrada)}")
        appendLine("Salida: ${hora(e.salida)}")
        appendLine("Tiempo: ${Tarifador.duracion(e.minutos ?: 0L)}")
        appendLine("Tarifa: ${e.tarifa}")
        // Unlike the ESC/POS receipt, this version shows no subtotal row, only the discount.
        if (e.descuento > 0) appendLine("Descuento: ${dinero(p.moneda, e.descuento)}")
        appendLine("*Total: ${dinero(p.moneda, e.total)}*")
        appendLine("Pago: ${formaPago(e.formaPago)}")
        if (p.pie.isNotBlank()) appendLine(p.pie)
    }

    /** Ticket de prueba de impresión. */
    @Throws(IOException::class)
    fun prueba(p: Parqueo?, papel80: Boolean): ByteArray {
        // p may be null, for example before any lot is loaded; its name line is then printed
        // empty.
        val w = if (papel80) EscPosBuilder.ANCHO_80MM else EscPosBuilder.ANCHO_58MM
        return EscPosBuilder(w).init()
            .alignCenter().bold().textLine("AlroZa").bold(false).textLine(p?.nombre ?: "")
            .textLine("Prueba de impresion OK")
            .separator().lineFeed(3).cut()
            .build()
    }
}
