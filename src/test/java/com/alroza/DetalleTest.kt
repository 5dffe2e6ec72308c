/*
 * Seeds a closed, charged stay D100 with receipt R0000001 and opens its Detalle to reprint a copy,
 * share the ticket text through a chooser and void the stay with the configuration code. Then
 * rechazada makes the backend refuse a new entry by giving it the same plate as inside first.
 * Reintentar envío uploads the entry once the clash is cleared, and Descartar removes the refused
 * local stay. Writes to the backend JSON made while the app may be syncing are wrapped in
 * synchronized(ServidorSupabase).
 */
package com.alroza

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.alroza.printer.Ticket
import com.alroza.ui.MainActivity
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.supabase.ServidorSupabase

/** Detalle of a charged stay (reprint, share, void) and of a stay the backend refused (retry, discard). */
@RunWith(RobolectricTestRunner::class)
class DetalleTest {
    /**
     * A getter, so each use reads ServidorSupabase's current estancias array.
     */
    private val estancias get() = ServidorSupabase.datos.getJSONArray("estancias")
    private fun dentroEnServidor(placa: String) = synchronized(ServidorSupabase) { estancias.put(JSONObject().put("id", "s-$placa")
        .put("parqueo_id", "p-centro").put("placa", placa).put("tipo_vehiculo", "Carro").put("entrada", Instant.now().toString()).put("estado", "dentro")) }
    /**
     * Every backend row with that id, as a list, so callers index the first one or check how many
     * there are.
     */
    private fun enServidor(id: String) = (0 until estancias.length()).map { estancias.getJSONObject(it) }.filter { it.getString("id") == id }

    init {
        servidorLimpio(); ServidorSupabase.suscripcion("activa")
        val ahora = Instant.now()
        // Entry 7800 s before exit is 130 minutes, matching minutos. monto 150 is what the list
        // shows as cerrada · RD$ 150.00.
        estancias.put(JSONObject().put("id", "e-D100").put("parqueo_id", "p-centro").put("placa", "D100").put("tipo_vehiculo", "Carro")
            .put("entrada", ahora.minusSeconds(7800).toString()).put("salida", ahora.toString()).put("minutos", 130)
            .put("tarifa_nombre", "Hora carro").put("monto", 150).put("descuento", 0).put("forma_pago", "efectivo")
            .put("recibo", "R0000001").put("estado", "cerrada"))
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Registers [placa], which only the stand-in has inside: it refuses it, and its Detalle opens. */
    private fun rechazada(placa: String) {
        // The app does not have this backend row, so the entry registers locally and only its
        // upload is refused with the duplicate-plate error.
        dentroEnServidor(placa)
        rule.onNodeWithText("Placa").performTextInput(placa)
        rule.onNodeWithText("Registrar entrada").performClick()
        rule.esperar("Entrada $placa registrada")
        // A refused stay is listed as rechazada with RD$ 0.00, and its Detalle shows the backend's
        // message.
        rule.pulsar("rechazada · RD$ 0.00", lista = true)
        rule.esperar("No aceptada por el servidor")
        rule.onNodeWithText("La placa $placa ya está dentro.").assertExists()
    }

    @Test fun reimprimeComparteAnulaReintentaYDescarta() {
        val papel = rule.cajeroConImpresora()
        rule.pulsar("cerrada · RD$ 150.00", lista = true)
        rule.esperar("Recibo R0000001")
        rule.pulsar("Reimprimir")
        // The reprint is marked as a copy and still carries the plate.
        assertTrue("D100" in rule.esperarImpreso(papel, "*** COPIA ***"))
        rule.esperar("Impreso")
        rule.pulsar("Compartir")
        // Robolectric records the started Intent. Compartir starts a chooser that wraps the share
        // intent in EXTRA_INTENT.
        val envio = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, envio.action)
        val e = runBlocking { rule.vm.repo.obtener("e-D100") }!!
        // The shared text equals Ticket.texto built from the current parking and the stored stay.
        assertEquals(Ticket.texto(rule.vm.repo.parqueoActual()!!, e),
            envio.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        rule.pulsar("Anular")
        // The dialog's confirm button, told apart from the Anular button on the screen behind by
        // requiring a dialog ancestor.
        val anular = rule.onNode(hasText("Anular") and hasClickAction() and hasAnyAncestor(isDialog()))
        rule.onNodeWithText("Motivo").performTextInput("Placa mal escrita")
        rule.onNodeWithText("Código").performTextInput("9999")
        anular.performClick()
        rule.esperar("Código de configuración incorrecto.")
        rule.onNodeWithText("Código").performTextReplacement("1234")
        anular.performClick()
        rule.esperar("ANULADA: Placa mal escrita")
        // The correct code voids the stay on the backend as well as in the Detalle.
        assertEquals("anulada", enServidor("e-D100")[0].getString("estado"))

        rule.onNodeWithContentDescription("Atrás").performClick()
        rechazada("C1")
        synchronized(ServidorSupabase) { enServidor("s-C1")[0].put("estado", "cerrada") } // the conflict is gone
        rule.pulsar("Reintentar envío")
        rule.waitUntil(15_000) { rule.onAllNodesWithText("No aceptada por el servidor").fetchSemanticsNodes().isEmpty() }
        // After the retry exactly one C1 stay is inside on the backend, the new upload, next to
        // the row now set to cerrada.
        assertEquals(1, (0 until estancias.length()).count { estancias.getJSONObject(it).run { getString("placa") == "C1" && getString("estado") == "dentro" } })
        rule.onNodeWithContentDescription("Atrás").performClick()
        rechazada("C2")
        rule.pulsar("Descartar")
        rule.esperar("Registrar entrada")
        // Descartar removes the refused C2 from today's local movements and goes back to the entry
        // screen.
        assertTrue(runBlocking { rule.vm.repo.movimientosHoy("p-centro").first() }.none { it.placa == "C2" && it.estado == "rechazada" })
    }
}
