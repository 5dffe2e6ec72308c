/*
 * Opens Configuración with the configuration code and checks that each tab writes to the backend
 * in ServidorSupabase. The tabs cover the parking's address, a tariff created, edited and
 * deactivated, an abonado added and removed, user accounts up to the plan's limit, and a new
 * configuration code. The app reaches the backend from background work, so enServidor polls the
 * matching row until the expected field value appears. sinTexto waits for a dialog to close before
 * the next step.
 */
package com.alroza

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.alroza.ui.MainActivity
import com.alroza.ui.codigoConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.supabase.ServidorSupabase

/** Configuración behind the code, its tabs saving to the backend. */
@RunWith(RobolectricTestRunner::class)
class ConfiguracionTest {
    init { servidorLimpio() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Returns the first row of tabla whose campo text equals valor. It throws while no such row
     * exists, and enServidor counts that as not yet.
     */
    private fun fila(tabla: String, campo: String, valor: String) = ServidorSupabase.datos.getJSONArray(tabla)
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.first { it.optString(campo) == valor }
    /** Waits (running the main looper) until the stand-in's row of [tabla] with [campo] = [valor] meets [cond]. */
    private fun enServidor(tabla: String, campo: String, valor: String, cond: (JSONObject) -> Boolean) =
        rule.waitUntil(15_000) { rule.waitForIdle(); synchronized(ServidorSupabase) { runCatching { cond(fila(tabla, campo, valor)) }.getOrDefault(false) } }
    /**
     * Exact-text match, so it waits for a dialog title such as Nueva tarifa to go without being
     * held up by the list's + Nueva tarifa button.
     */
    private fun sinTexto(texto: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(texto).fetchSemanticsNodes().isEmpty() }
    private fun escribir(campo: String, texto: String) = rule.onNodeWithText(campo).performTextReplacement(texto)
    /**
     * Opens the code prompt. A wrong code leaves it open with the error shown.
     */
    private fun configuracion(codigo: String) {
        rule.onNodeWithText("Configuración").performClick()
        rule.onNodeWithText("Código").performTextInput(codigo)
        rule.onNodeWithText("Aceptar").performClick()
    }

    @Test fun parqueoTarifasYAbonados() {
        rule.entrar("cajero", "cajero123", "Registrar entrada")
        // 0000 is refused and 1234 opens the settings.
        configuracion("0000")
        rule.esperar("Código de configuración incorrecto.")
        configuracion("1234")
        rule.esperar("Guardar datos del parqueo")
        escribir("Dirección", "Calle 2 #20")
        rule.pulsar("Guardar datos del parqueo")
        enServidor("parqueos", "id", "p-centro") { it.getString("direccion") == "Calle 2 #20" }
        // Besides the backend row, the repository's current parking has to pick up the new
        // address.
        rule.waitUntil { rule.waitForIdle(); rule.vm.repo.parqueoActual()?.direccion == "Calle 2 #20" }

        rule.pulsar("Tarifas")
        rule.pulsar("+ Nueva tarifa", lista = true)
        escribir("Nombre (ej: Hora auto)", "Moto hora")
        rule.onNodeWithText("Moto").performClick()
        escribir("Precio por hora", "25")
        rule.onNodeWithText("Guardar").performClick()
        sinTexto("Nueva tarifa")
        // List lines read type · period · price, so the saved tariff is found by its price text,
        // and after the edit by the new price.
        rule.pulsar("Moto · hora · RD$ 25.00", lista = true)
        escribir("Precio por hora", "30")
        rule.onNodeWithText("Guardar").performClick()
        sinTexto("Editar tarifa")
        // The edit updates the same row found by name: monto 30.0 and tipo Moto.
        enServidor("tarifas", "nombre", "Moto hora") { it.getDouble("monto") == 30.0 && it.getString("tipo_vehiculo") == "Moto" }
        rule.pulsar("Moto · hora · RD$ 30.00", lista = true)
        rule.onNodeWithText("Desactivar").performClick()
        sinTexto("Editar tarifa")
        // Desactivar keeps the backend row with activa false, and the repository's tarifas list
        // leaves it out.
        enServidor("tarifas", "nombre", "Moto hora") { !it.getBoolean("activa") }
        assertTrue(rule.vm.repo.tarifas.value.none { it.nombre == "Moto hora" })

        rule.pulsar("Abonados")
        rule.pulsar("Agregar abonado", lista = true)
        // ab-123 is stored as AB123, and the row is looked up by that normalized plate.
        escribir("Placa", "ab-123")
        escribir("Cliente", "Ana")
        escribir("Monto cobrado", "1500")
        rule.onNodeWithText("Agregar").performClick()
        // 1500 is shown as RD$ 1,500.00 and the period defaults to mensual.
        rule.esperar("Ana · mensual · RD$ 1,500.00")
        enServidor("abonos", "placa", "AB123") { it.getBoolean("activo") }
        rule.pulsar("Eliminar", lista = true)
        rule.esperar("Sin abonos")
        // Eliminar leaves the row on the backend with activo false instead of removing it.
        enServidor("abonos", "placa", "AB123") { !it.getBoolean("activo") }
    }

    @Test fun usuariosYCodigoDelDueno() {
        // Setting max_turnos to 2 on the owner's record caps the accounts at two in total, as the
        // Usuarios text and the n/2 counter show.
        ServidorSupabase.datos.getJSONObject("dueno").put("max_turnos", 2)
        rule.entrar("dueno", "dueno123", "Parqueo Centro") // its card on Mis parqueos
        rule.onNodeWithText("Parqueo Centro").performClick()
        rule.esperar("Registrar entrada")
        configuracion("1234")
        rule.pulsar("Usuarios")
        rule.esperar("Cada turno entra con su propio usuario. Plan Básico: hasta 2 usuario(s) en total.")
        rule.pulsar("Agregar cuenta (1/2)", lista = true)
        escribir("Nombre", "Luis")
        // Usuario Luis.P is saved lower-cased as luis.p, which is how both the list line and the
        // backend row show it.
        escribir("Usuario", "Luis.P")
        escribir("Contraseña (mín. 6)", "clave123")
        rule.onNodeWithText("Crear").performClick()
        rule.esperar("• luis.p · Luis")
        // The counter went from 1/2 to 2/2 with the new account, so adding another is disabled.
        rule.onNodeWithText("Agregar cuenta (2/2)").assertIsNotEnabled()
        enServidor("usuarios", "usuario", "luis.p") { it.getString("parqueo_id") == "p-centro" && it.getString("clave") == "clave123" }
        // Index 1 is the second account's action menu, the one just created.
        rule.onAllNodesWithContentDescription("Acciones")[1].performClick()
        rule.onNodeWithText("Desactivar").performClick()
        rule.esperar("• luis.p · Luis (inactivo)")
        enServidor("usuarios", "usuario", "luis.p") { !it.getBoolean("activo") }
        rule.onAllNodesWithContentDescription("Acciones")[1].performClick()
        rule.onNodeWithText("Cambiar contraseña").performClick()
        escribir("Mínimo 6 caracteres", "nueva123")
        rule.onNodeWithText("Guardar").performClick()
        enServidor("usuarios", "usuario", "luis.p") { it.getString("clave") == "nueva123" }

        rule.pulsar("Código")
        escribir("Nuevo código (4-8 dígitos)", "5678")
        escribir("Repetir código", "5679")
        rule.onNodeWithText("Guardar código").assertIsNotEnabled() // the codes differ
        escribir("Repetir código", "5678")
        rule.onNodeWithText("Guardar código").performClick()
        rule.esperar("Código cambiado")
        // The new code is saved on the parking row and also replaces the app's codigoConfig.
        assertEquals("5678", fila("parqueos", "id", "p-centro").getString("codigo"))
        assertEquals("5678", codigoConfig)
    }
}
