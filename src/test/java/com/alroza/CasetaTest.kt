/*
 * Drives MainActivity through the Compose test rule against the backend data held in
 * ServidorSupabase, which is reset in each class's init before the activity starts. CasetaTest
 * covers login by role and logout, the owner's Mis parqueos list and parking creation, plate entry
 * with normalizing and refusals, pending entries synced after going offline, and the exit search.
 * CasetaSesionGuardadaTest checks that a stored session skips the login screen. Each step waits
 * for the visible message before it reads the backend's JSON arrays or the AppVM repository,
 * because the app writes to both in the background. estanciaEnServidor appends rows straight to
 * the backend's estancias array.
 */
package com.alroza

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.alroza.ui.AppVM
import com.alroza.ui.MainActivity
import com.alroza.ui.Pantalla
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.supabase.ServidorSupabase

/** A stay of today in Parqueo Centro on the backend: inside, or closed (paid 100) a moment ago. */
private fun estanciaEnServidor(placa: String, cerrada: Boolean = false) = ServidorSupabase.datos.getJSONArray("estancias").put(JSONObject()
    .put("id", "e-$placa").put("parqueo_id", "p-centro").put("placa", placa).put("tipo_vehiculo", "Carro")
    .put("entrada", Instant.now().toString()).put("descuento", 0).put("estado", if (cerrada) "cerrada" else "dentro")
    .apply { if (cerrada) put("salida", Instant.now().toString()).put("monto", 100) })

/** Login, Mis parqueos, entry, lists and sync, exit search: from MainActivity with the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class CasetaTest {
    // Runs before the rule property is created, so the backend is reset before MainActivity
    // launches and reads it.
    init { servidorLimpio() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    // Looked up on each access; ViewModelProvider returns the AppVM scoped to the running
    // activity, so tests read the same repo and pantalla state that the screens use.
    private val vm get() = ViewModelProvider(rule.activity)[AppVM::class.java]

    private fun clic(texto: String) = rule.onNodeWithText(texto).performClick()
    // Types the plate, presses Registrar entrada and waits for the notice that attempt should
    // give. The notice may be a refusal such as an expired subscription, so the plate text can
    // stay in the field for a later retry.
    private fun entrada(placa: String, aviso: String) {
        rule.onNodeWithText("Placa").performTextInput(placa); clic("Registrar entrada"); rule.esperar(aviso, true)
    }
    // Maps each backend stay to placa/tipo_vehiculo in array order, for example AB123C/Carro, so
    // the asserts check order, plate normalizing and vehicle type together.
    private fun placasEnServidor() = ServidorSupabase.datos.getJSONArray("estancias")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it).run { getString("placa") + "/" + getString("tipo_vehiculo") } } }

    // A wrong password shows the error and stays on login. Replacing it with the right one opens
    // Parqueo Centro with the seeded XY1 listed. Salir ends the session, and the owner account
    // then lands on Mis parqueos instead of a parking.
    @Test fun loginPorRolYSalir() {
        estanciaEnServidor("XY1")
        rule.entrar("cajero", "mala", "Usuario o contraseña incorrectos.")
        rule.onNodeWithText("Contraseña").performTextReplacement("cajero123")
        clic("Entrar")
        rule.esperar("Parqueo Centro"); rule.esperar("XY1")
        clic("Salir"); rule.esperar("Entrar")
        assertFalse(vm.repo.haySesion)
        // Logging out also drops the locally cached stays, so the flow for p-centro emits an empty
        // list straight away.
        assertEquals(emptyList<Any>(), runBlocking { vm.repo.estanciasDentro("p-centro").first() })
        rule.entrar("dueno", "dueno123", "Mis parqueos")
        rule.onNodeWithText("Crear parqueo").assertIsDisplayed()
    }

    @Test fun misParqueosAbreYCrea() {
        estanciaEnServidor("XY1")
        rule.entrar("dueno", "dueno123", "Mis parqueos")
        // One card per parking with its inside count against its capacity: Centro has the seeded
        // XY1 out of 20, and Norte has none out of 10.
        rule.esperar("1 de 20 dentro", true); rule.esperar("0 de 10 dentro", true)
        clic("Parqueo Norte"); rule.esperar("Registrar entrada")
        assertEquals("p-norte", vm.repo.parqueoActual()?.id)
        clic("Mis parqueos"); rule.esperar("Crear parqueo")
        clic("Crear parqueo")
        rule.onNodeWithText("Nombre").performTextInput("Parqueo Sur")
        rule.onNodeWithText("Capacidad").performTextReplacement("15")
        rule.onNodeWithText("Código de configuración").performTextInput("12")
        // A two-digit code is refused with a message and nothing is created; 5678 passes, and
        // creating the parking opens it.
        clic("Crear"); rule.esperar("El código debe tener mínimo 4 dígitos.")
        rule.onNodeWithText("Código de configuración").performTextReplacement("5678")
        clic("Crear"); rule.esperar("Parqueo Sur"); rule.esperar("Registrar entrada")
        // Index 2 because the new parking is appended after the two already listed, Centro and
        // Norte.
        val p = ServidorSupabase.datos.getJSONArray("parqueos").getJSONObject(2)
        assertEquals("Parqueo Sur 15 5678", "${p["nombre"]} ${p["capacidad"]} ${p["codigo"]}")
        assertEquals(p["id"], vm.repo.parqueoActual()?.id)
    }

    // ab-123 c is normalized to AB123C. The first attempt is refused for an expired subscription.
    // After the subscription is set to activa and synced, the same text is still in the field, so
    // pressing the button again registers it.
    @Test fun entradaNormalizaSubeYRechaza() {
        rule.entrar("cajero", "cajero123", "Parqueo Centro")
        entrada("ab-123 c", "Suscripción vencida")
        ServidorSupabase.suscripcion("activa"); clic("Sincronizar"); rule.esperar("Sincronizado")
        clic("Registrar entrada"); rule.esperar("Entrada AB123C registrada")
        clic("Moto"); entrada("m 77", "Entrada M77 registrada")
        // An empty field is refused without calling the backend.
        clic("Registrar entrada"); rule.esperar("Escriba la placa.")
        // A plate already inside is refused, so the backend ends with only the two accepted
        // entries.
        entrada("AB123C", "La placa AB123C ya está dentro.")
        assertEquals(listOf("AB123C/Carro", "M77/Moto"), placasEnServidor())
    }

    @Test fun listasPendientesYSincronizar() {
        // ZZ100 is seeded closed, so it appears only among today's movements and never in the
        // Dentro list.
        ServidorSupabase.suscripcion("activa"); estanciaEnServidor("ZZ100", cerrada = true)
        rule.entrar("cajero", "cajero123", "Parqueo Centro")
        entrada("AA111", "Entrada AA111 registrada")
        rule.esperar("Dentro (1)"); rule.onNodeWithText("AA111").assertExists()
        // From here the backend is down: BB222 is still registered locally and counted as pending,
        // and Sincronizar reports no connection.
        ServidorSupabase.detener()
        entrada("BB222", "Entrada BB222 registrada"); rule.esperar("Pendientes: 1")
        clic("Sincronizar"); rule.esperar("Sin conexión a internet")
        ServidorSupabase.iniciar()
        clic("Sincronizar"); rule.esperar("Sincronizado")
        // Sincronizado can show before the counter recomposes, so the test waits for the pending
        // line to disappear.
        rule.waitUntil { rule.onAllNodesWithText("Pendientes: 1").fetchSemanticsNodes().isEmpty() }
        // Backend order is ZZ100 seeded first, then AA111 uploaded online, then BB222 uploaded by
        // the sync.
        assertEquals(listOf("ZZ100/Carro", "AA111/Carro", "BB222/Carro"), placasEnServidor())
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("ZZ100")) // movimientos de hoy: la cerrada
    }

    // The exit dialog normalizes zz-9 to ZZ9, which is not inside. xy1 matches XY1 and opens Cobro
    // for that stay's id.
    @Test fun salidaBuscaPlaca() {
        estanciaEnServidor("XY1")
        rule.entrar("cajero", "cajero123", "XY1")
        clic("Salida / Cobrar")
        // Limited to nodes inside a dialog, so it picks the dialog's Placa field and not the entry
        // field on the screen behind it.
        val campo = rule.onNode(hasText("Placa") and hasAnyAncestor(isDialog()))
        campo.performTextInput("zz-9"); clic("Buscar"); rule.esperar("La placa ZZ9 no está dentro.")
        campo.performTextReplacement("xy1"); clic("Buscar"); rule.esperar("Cobrar salida")
        assertEquals(Pantalla.Cobro("e-XY1"), vm.pantalla.value)
    }
}

/** A stored session opens Parqueo even offline; the sync loop runs again on the next start. */
@RunWith(RobolectricTestRunner::class)
class CasetaSesionGuardadaTest {
    /**
     * Logs in through a separate AppVM before the activity exists, which leaves a stored session.
     * Then XY1 is added and the backend is stopped, so the first screen can only come from saved
     * state.
     */
    init {
        servidorLimpio()
        runBlocking { AppVM(ApplicationProvider.getApplicationContext()).repo.iniciarSesion("cajero", "cajero123") }
        estanciaEnServidor("XY1"); ServidorSupabase.detener()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun abreParqueoYSincronizaAlIniciar() {
        // Parqueo Centro opens with no login screen even though the backend is down, and XY1 is
        // not shown yet.
        rule.esperar("Parqueo Centro")
        rule.onNodeWithText("Entrar").assertDoesNotExist()
        ServidorSupabase.iniciar()
        // Dropping to CREATED and back to RESUMED runs the start path again. With the backend up,
        // that sync fetches XY1.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        rule.esperar("XY1")
    }
}
