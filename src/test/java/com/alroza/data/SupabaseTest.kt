/*
 * Drives the Supabase client against ServidorSupabase, a global object shared by all tests, so fin
 * undoes any change to its token lifetime or running state. The client keeps its access token in
 * one SharedPreferences file, which the tests read back to see whether a call renewed it. Failures
 * are compared by exception type, message and code.
 */
package com.alroza.data

import com.alroza.R
import com.alroza.servidorLimpio
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.supabase.ServidorSupabase

/** The REST client: token renewal, its error paths and messages, no server. */
@RunWith(RobolectricTestRunner::class)
class SupabaseTest {
    /**
     * Runs before ctx and prefs are set, since init blocks and property initializers execute in
     * source order.
     */
    init { servidorLimpio() }
    private val ctx = RuntimeEnvironment.getApplication()
    private val prefs = ctx.getSharedPreferences("t", 0)
    private fun cliente(url: String = ctx.getString(R.string.supabase_url)) = Supabase(url, ctx.getString(R.string.supabase_anon), prefs)
    private fun falla(f: suspend () -> Unit) = runCatching { runBlocking { f() } }.exceptionOrNull()
    private val token get() = prefs.getString("sb_access", null)

    /**
     * iniciar returns at once if the server is already up, so this only restarts it after
     * sinServidorEsSinConexion stopped it.
     */
    @After fun fin() { ServidorSupabase.vigencia = 3600; ServidorSupabase.iniciar() }

    @Test fun tokenSeRenuevaConMenosDeUnMinuto() = runBlocking {
        val sb = cliente()
        sb.iniciarSesion("cajero", "cajero123")
        val t = token
        sb.rpc("mi_sesion")
        assertEquals(t, token)
        // A 59-second token has not expired yet, so a changed token after the next RPC shows the
        // client renews early when under a minute remains; with 3600 it kept the token.
        ServidorSupabase.vigencia = 59
        sb.iniciarSesion("cajero", "cajero123")
        val t2 = token
        sb.rpc("mi_sesion")
        assertNotEquals(t2, token)
    }

    @Test fun sinTokenDeRefrescoEs401() {
        val e = falla { cliente().rpc("mi_sesion") } as ErrorServidor
        assertEquals("Sesión cerrada" to 401, e.message to e.codigo)
    }

    @Test fun mensajesDeError() {
        val sb = cliente()
        assertEquals("Usuario o contraseña incorrectos.", falla { sb.iniciarSesion("cajero", "mala") }?.message)
        runBlocking { sb.iniciarSesion("cajero", "cajero123") }
        assertEquals("Could not find the function public.nada", falla { sb.rpc("nada") }?.message)
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A length of 0 makes HttpServer send a chunked body of any size, while -1 on the next
        // context sends no body at all, so vacio answers 200 empty and the client is expected to
        // give the text null.
        s.createContext("/rest/v1/rpc/html") { it.sendResponseHeaders(502, 0); it.responseBody.use { o -> o.write("<h1>Bad Gateway</h1>".toByteArray()) } }
        s.createContext("/rest/v1/rpc/vacio") { it.sendResponseHeaders(200, -1); it.close() }
        s.start()
        try {
            val otro = cliente("http://${s.address.hostString}:${s.address.port}")
            assertEquals("Error del servidor (502)", falla { otro.rpc("html") }?.message)
            assertEquals("null", runBlocking { otro.rpc("vacio") })
        } finally { s.stop(0) }
    }

    @Test fun sinServidorEsSinConexion() {
        ServidorSupabase.detener()
        assertTrue(falla { cliente().iniciarSesion("cajero", "cajero123") } is SinConexion)
    }
}
