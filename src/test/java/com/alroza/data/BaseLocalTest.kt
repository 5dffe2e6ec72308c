/*
 * Runs the estancias DAO on a database made by BaseLocal.crear, one per test and closed after it.
 * consultas seeds rows across two parkings and several states, then checks the inside list,
 * movements from a given time, the pending queue and the pruning of old rows. The other test opens
 * a database file left at version 2.
 */
package com.alroza.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The DAO's queries as EstanciaDao_Impl runs them, through the app's BaseLocal. */
@RunWith(RobolectricTestRunner::class)
class BaseLocalTest {
    private val db = BaseLocal.crear(RuntimeEnvironment.getApplication())
    private val dao = db.estancias()

    @After fun cerrar() = db.close()

    /**
     * Builds a stay whose plate equals its id, in parking p unless p is given.
     */
    private fun e(id: String, entrada: Long, salida: Long? = null, estado: String = "dentro", pendiente: Int = 0, p: String = "p") =
        Estancia(id, p, id, "Carro", entrada, salida = salida, estado = estado, pendiente = pendiente)

    @Test fun consultas() = runBlocking {
        val filas = listOf(e("a", 10), e("b", 30), e("otra", 40, p = "q"), e("cerrada", 5, 50, "cerrada"),
            e("anulada", 20, estado = "anulada"), e("vieja", 1, 8, "cerrada"), e("sinSalida", 15, estado = "rechazada"),
            e("pendiente", 1, 8, "cerrada", pendiente = 2), e("dentroVieja", 1))
        filas.forEach { dao.guardar(it) }
        // Only dentro stays of parking p, newest entry first: b at 30, a at 10, dentroVieja at 1.
        // otra belongs to q.
        assertEquals(listOf("b", "a", "dentroVieja"), dao.dentro("p").first().map { it.id })
        // Expected at 20: cerrada, with salida 50, and anulada, with entrada 20. vieja and
        // sinSalida fall before 20, and dentro stays are left out.
        assertEquals(listOf("cerrada", "anulada"), dao.movimientosDesde("p", 20).first().map { it.id })
        // Only the row whose pendiente is not 0, here 2.
        assertEquals(listOf("pendiente"), dao.pendientes().map { it.id })
        // Only vieja and sinSalida go. dentroVieja stays because it is inside, and pendiente stays
        // because it is pending, though both started before 20.
        dao.limpiarViejas(20)
        assertEquals(filas.map { it.id } - listOf("vieja", "sinSalida"), filas.mapNotNull { dao.obtener(it.id)?.id })
    }

    @Test fun abreLaBaseDeUnaVersionAnterior() = runBlocking {
        // Room opens the file on first use, so guardar finds it at version 2 and the DAO still has
        // to work.
        RuntimeEnvironment.getApplication().openOrCreateDatabase("alroza.db", 0, null).use { it.version = 2 }
        dao.guardar(e("a", 10))
        assertEquals("a", dao.obtener("a")?.id)
    }
}
