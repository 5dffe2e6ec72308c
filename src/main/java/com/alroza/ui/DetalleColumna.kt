/*
 * Renders the body of a receipt detail card from one stay and its parking lot. It shows the plate,
 * an optional status tag, any error text, then labelled rows for vehicle, times, duration, rate,
 * discount, total, payment and staff. Money is formatted with the lot's currency through Ticket,
 * and duration through Tarifador. The composable keeps no state of its own and redraws from its
 * two arguments.
 */
package com.alroza.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alroza.data.Estancia
import com.alroza.data.Parqueo
import com.alroza.logic.Tarifador
import com.alroza.printer.Ticket

// Contenido de la tarjeta del detalle del recibo: datos del vehículo, tiempos,
// tarifa y totales.
@Composable
internal fun DetalleColumna(estancia: Estancia, parqueo: Parqueo) {
    Column(Modifier.padding(16.dp)) {
                    Placa(estancia.placa, 26)
                    Spacer(Modifier.height(8.dp))
                    // Only the first matching case is shown, so an annulled or rejected stay never
                    // also shows the pending tag; with none matching, no tag appears.
                    when {
                        // A null note still shows the tag, with an empty reason.
                        estancia.estado == "anulada" -> Etiqueta("ANULADA: ${estancia.nota ?: ""}", Rojo)
                        estancia.estado == "rechazada" -> Etiqueta("No aceptada por el servidor", Rojo)
                        estancia.pendiente != 0 -> Etiqueta("Pendiente de enviar", Ambar, Color.Black)
                    }
                    // The error text is shown apart from the status tag, so it can appear
                    // alongside any of them.
                    if (estancia.error != null) Text(estancia.error ?: "", color = Rojo, fontSize = 13.sp)
                    Fila("Vehículo", estancia.tipo)
                    Fila("Entrada", Ticket.hora(estancia.entrada))
                    Fila("Salida", Ticket.hora(estancia.salida))
                    // Missing minutes count as zero, so the row shows a zero duration rather than
                    // failing.
                    Fila("Tiempo", Tarifador.duracion(estancia.minutos ?: 0L))
                    Fila("Tarifa", estancia.tarifa ?: "-")
                    // The discount row appears only for positive amounts; zero hides it.
                    if (estancia.descuento > 0.0) Fila("Descuento", Ticket.dinero(parqueo.moneda, estancia.descuento))
                    HorizontalDivider(Modifier.padding(vertical = 6.dp))
                    Fila("Total", Ticket.dinero(parqueo.moneda, estancia.total), true)
                    // Only the first letter is capitalized, e.g. "efectivo" becomes "Efectivo";
                    // null shows "-".
                    Fila("Pago", estancia.formaPago?.replaceFirstChar { it.uppercase() } ?: "-")
                    Fila("Registró entrada", estancia.nombreEntrada ?: "-")
                    Fila("Cobró", estancia.nombreSalida ?: "-")
    }
}
