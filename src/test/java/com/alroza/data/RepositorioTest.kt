/*
 * Builds a Repositorio on a local database and on Supabase, both given a SharedPreferences wrapper
 * whose access-token reads can be intercepted, and calls it against ServidorSupabase's data.
 * gancho can swap the token on a given read or run code at that moment. Tests use it to make one
 * request fail with 401, or to save a local row while a download runs. The tests cover an exit
 * uploaded after its entry, a permanent error marking a stay rechazada, a download that keeps
 * pending rows, abono date bounds, the discount code check and the saved parking after login.
 */
package com.alroza.data

import android.content.SharedPreferences
import com.alroza.R
import com.alroza.servidorLimpio
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.supabase.ServidorSupabase

/** Repositorio against the stand-in: upload order and its error paths, download, abonos, discount, saved parqueo. */
@RunWith(RobolectricTestRunner::class)
class RepositorioTest {
    init { servidorLimpio(); ServidorSupabase.suscripcion("activa") }
    private val ctx = RuntimeEnvironment.getApplication()
    private val real = ctx.getSharedPreferences("t", 0)
    /** Called on each read of the access token (numbered from 1); a non-null answer replaces the token. */
    private var gancho: (Int) -> String? = { null }
    /**
     * Counts sb_access reads; tests reset it to 0 just before the call whose reads they number.
     */
    private var lecturas = 0
    /**
     * Delegates everything to real except getString for sb_access, which asks gancho first and
     * falls back to the stored value when it answers null.
     */
    private val prefs = object : SharedPreferences by real {
        override fun getString(k: String?, d: String?) =
            (if (k == "sb_access") gancho(++lecturas) else null) ?: real.getString(k, d)
    }
    private val db = BaseLocal.crear(ctx)
    private val dao = db.estancias()
    /**
     * Lazy, so a test can write prefs or the backend before the repository first reads them.
     */
    private val repo by lazy { Repositorio(Supabase(ctx.getString(R.string.supabase_url), ctx.getString(R.string.supabase_anon), prefs), db, prefs) }
    private val ahora = System.currentTimeMillis()

    @After fun cerrar() = db.close()

    private fun entrar() = runBlocking { repo.iniciarSesion("cajero", "cajero123") }
    private fun enServidor(id: String) = ServidorSupabase.datos.getJSONArray("estancias")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.single { it.getString("id") == id }
    /**
     * The message of the exception the call throws, or null when it succeeds.
     */
    private fun falla(f: suspend () -> Unit) = runCatching { runBlocking { f() } }.exceptionOrNull()?.message

    @Test fun salidaTrasEntradaSubidaY401ConservaElCodigo() = runBlocking {
        entrar()
        // pendiente 1 marks an entry not yet uploaded.
        val e = Estancia("e1", "p-centro", "A123456", "Carro", ahora - 3_600_000, pendiente = 1)
        dao.guardar(e)
        lecturas = 0
        gancho = { if (it == 3) "vencido" else null } // 1 verificar_codigo, 2 registrar_entrada, 3 registrar_salida
        repo.registrarSalida(e, ahora, "Hora carro", 50.0, 10.0, "efectivo", "1234")
        // The expired token on the exit upload fails it, so the stay is kept locally with
        // pendiente 2 for the exit still to send.
        assertEquals(2, dao.obtener("e1")!!.pendiente)
        // The later sync sends the exit with its discount, and the backend ends cerrada with
        // descuento 10.0.
        repo.sincronizar()
        val s = enServidor("e1")
        assertEquals("cerrada" to 10.0, s.getString("estado") to s.getDouble("descuento"))
    }

    @Test fun errorPermanenteMarcaRechazada() = runBlocking {
        entrar()
        dao.guardar(Estancia("e2", "p-norte", "B123456", "Carro", ahora, pendiente = 1))
        repo.sincronizar()
        val e = dao.obtener("e2")!!
        // cajero has no access to p-norte. The refusal becomes estado rechazada with the backend's
        // message in error, and pendiente drops to 0 so the stay is not sent again.
        assertEquals(listOf("rechazada", "Sin acceso a este parqueo.", 0), listOf(e.estado, e.error, e.pendiente))
    }

    @Test fun bajadaRespetaPendientesYBorraLasQueYaNoVienen() = runBlocking {
        entrar()
        ServidorSupabase.datos.getJSONArray("estancias").put(JSONObject().put("id", "e4").put("parqueo_id", "p-centro")
            .put("placa", "C123456").put("tipo_vehiculo", "Carro").put("entrada", Instant.ofEpochMilli(ahora).toString())
            .put("descuento", 0).put("estado", "dentro"))
        // A local stay that is not pending and not on the backend, which the download is expected
        // to delete.
        dao.guardar(Estancia("e3", "p-centro", "A111111", "Carro", ahora))
        // An exit registered while the download runs (read 1 is mi_sesion, 2 the estancias read).
        val salida = Estancia("e4", "p-centro", "C123456", "Carro", ahora, salida = ahora, estado = "cerrada", pendiente = 2)
        lecturas = 0
        // Read 2 happens during the download. The exit saved then, with pendiente 2, must win over
        // the backend's dentro copy of e4.
        gancho = { if (it == 2) runBlocking { dao.guardar(salida) }; null }
        repo.sincronizar()
        assertNull(dao.obtener("e3"))
        assertEquals(salida, dao.obtener("e4"))
    }

    @Test fun abonoActivoIncluyeAmbosExtremos() {
        val hoy = LocalDate.now(ZONA_RD)
        fun abono(placa: String, desde: LocalDate, hasta: LocalDate) = JSONObject().put("id", placa).put("placa", placa)
            .put("periodo", "mes").put("monto", 500).put("desde", "$desde").put("hasta", "$hasta")
        // No session is opened, so abonoActivo answers from the abonos saved in prefs for the
        // saved parking.
        real.edit().putString("parqueo_id", "p-centro").putString("abonos_p-centro", JSONArray(listOf(abono("HOY", hoy, hoy),
            abono("VENCIDO", hoy.minusMonths(1), hoy.minusDays(1)), abono("FUTURO", hoy.plusDays(1), hoy.plusMonths(1)))).toString()).apply()
        // desde and hasta both today still count, so both bounds are inclusive. An abono that
        // ended yesterday or starts tomorrow does not.
        assertEquals("HOY", repo.abonoActivo("HOY")?.id)
        assertNull(repo.abonoActivo("VENCIDO"))
        assertNull(repo.abonoActivo("FUTURO"))
    }

    @Test fun descuentoPideElCodigo() {
        entrar()
        val e = Estancia("e5", "p-centro", "A123456", "Carro", ahora)
        // A discount without a code, or with a wrong one, throws before the stay is saved locally.
        assertEquals("El descuento requiere el código de configuración.", falla { repo.registrarSalida(e, ahora, null, 50.0, 5.0, "efectivo", null) })
        assertEquals("Código de configuración incorrecto.", falla { repo.registrarSalida(e, ahora, null, 50.0, 5.0, "efectivo", "9999") })
        assertNull(runBlocking { dao.obtener("e5") })
    }

    @Test fun sesionConservaElParqueoGuardadoSiSigue() = runBlocking {
        // p-norte still belongs to the owner, so login keeps it. p-borrado is not in the owner's
        // list, so login clears it to null.
        repo.parqueoId = "p-norte"
        repo.iniciarSesion("dueno", "dueno123")
        assertEquals("p-norte", repo.parqueoId)
        repo.parqueoId = "p-borrado"
        repo.iniciarSesion("dueno", "dueno123")
        assertNull(repo.parqueoId)
    }
}
