/*
 * Seeds two Carro stays in Parqueo Centro that entered 2 h 10 min 30 s ago, plus an active monthly
 * abono for B456, then charges both from MainActivity. A123 is charged at the hourly total with a
 * discount, which Cobrar accepts only with the right configuration code. B456, as an abonado, pays
 * 0 with forma_pago abono. Each charge prints a receipt, read back from the paper returned by
 * cajeroConImpresora, and closes the stay on the backend.
 */
package com.alroza

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.alroza.ui.MainActivity
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.supabase.ServidorSupabase

/** Cobro from MainActivity: hourly total, discount behind the code, abonado pays 0, receipt to the printer. */
@RunWith(RobolectricTestRunner::class)
class CobroTest {
    init {
        servidorLimpio(); ServidorSupabase.suscripcion("activa")
        // 130 minutes plus 30 s of margin, so the detail still reads 2 h 10 min, priced at RD$
        // 150.00, while the test runs.
        val hace = Instant.now().minusSeconds(130 * 60 + 30).toString()
        for (placa in listOf("A123", "B456")) ServidorSupabase.datos.getJSONArray("estancias").put(JSONObject().put("id", "e-$placa")
            .put("parqueo_id", "p-centro").put("placa", placa).put("tipo_vehiculo", "Carro").put("entrada", hace).put("estado", "dentro"))
        // The validity runs from 2020-01-01 to 2099-12-31, which covers today, so B456 is treated
        // as abonado.
        ServidorSupabase.datos.getJSONArray("abonos").put(JSONObject().put("id", "a-1").put("parqueo_id", "p-centro").put("placa", "B456")
            .put("periodo", "mensual").put("monto", 1500).put("desde", "2020-01-01").put("hasta", "2099-12-31").put("activo", true))
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun servidor(id: String) = ServidorSupabase.datos.getJSONArray("estancias").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("id") == id } }

    /**
     * Presses Cobrar, types the code into the prompt and confirms. A wrong code leaves the prompt
     * showing the error.
     */
    private fun cobrar(codigo: String) {
        rule.mainClock.advanceTimeBy(5_000) // the last snackbar, over the button, gives way
        rule.onNodeWithText("Cobrar").performClick()
        rule.onNodeWithText("Código").performTextInput(codigo)
        rule.onNodeWithText("Aceptar").performClick()
    }

    @Test fun cobraConDescuentoYAbonadoEImprime() {
        val papel = rule.cajeroConImpresora()
        rule.onAllNodesWithText("A123")[0].performClick()
        rule.esperar("2 h 10 min")
        rule.onNodeWithText("RD$ 150.00").assertExists()
        rule.onNodeWithText("Descuento").performTextInput("50")
        // A discount of 50 lowers the shown total from 150 to 100.
        rule.onNodeWithText("RD$ 100.00").assertExists()
        cobrar("9999")
        rule.esperar("Código de configuración incorrecto.")
        // A wrong code changes nothing: the stay is still inside on the backend.
        assertEquals("dentro", servidor("e-A123").getString("estado"))
        cobrar("1234")
        assertTrue(rule.esperarImpreso(papel, "RD$ 100.00").let { "A123" in it && "TOTAL:" in it })
        rule.esperar("Recibo ", substring = true)
        // The backend keeps monto 150 as the amount before the discount and stores the discount
        // separately as 50.0.
        servidor("e-A123").run { assertEquals("cerrada 150 50.0", "${get("estado")} ${get("monto")} ${get("descuento")}") }
        rule.onNodeWithContentDescription("Atrás").performClick()
        rule.esperar("B456")
        rule.onAllNodesWithText("B456")[0].performClick()
        rule.esperar("✓ Abonado mensual hasta 2099-12-31")
        // The abonado's total is zero whatever the elapsed time.
        rule.onNodeWithText("RD$ 0.00").assertExists()
        rule.mainClock.advanceTimeBy(5_000)
        // No code prompt follows, because this charge has no discount. The click alone charges and
        // prints.
        rule.onNodeWithText("Cobrar").performClick()
        rule.esperarImpreso(papel, "B456")
        rule.esperar("Recibo ", substring = true)
        servidor("e-B456").run { assertEquals("cerrada 0 abono", "${get("estado")} ${get("monto")} ${get("forma_pago")}") }
    }
}
