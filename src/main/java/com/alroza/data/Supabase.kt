/*
 * Supabase REST client: it signs in with a password grant, keeps the access token, refresh token,
 * expiry and user id in SharedPreferences, and sends a bearer token with each RPC or read call.
 * token() reuses the stored access token until one minute before it expires, then refreshes it
 * under a mutex. Every HTTP call goes through peticion on the IO dispatcher. I/O failures become
 * SinConexion, and status 400 or higher becomes ErrorServidor with a message pulled from the body.
 */
package com.alroza.data

import android.content.SharedPreferences
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/** Cliente REST de Supabase (Auth + RPC) sobre HttpURLConnection, de cara a las
 *  funciones de la base de datos. */
class Supabase(
    private val url: String,
    private val anon: String,
    private val prefs: SharedPreferences
) {
    /**
     * Serializes token(): concurrent callers wait, then read the token the first caller stored
     * instead of sending a second refresh.
     */
    private val mutex = Mutex()

    /**
     * True while a refresh token is stored, even if the access token has expired.
     */
    val haySesion: Boolean get() = prefs.getString("sb_refresh", null) != null
    val usuarioId: String? get() = prefs.getString("sb_uid", null)

    // --- Autenticación -------------------------------------------------------
    /** Inicia sesión. Acepta usuario simple (se convierte a dominio interno) o email. */
    suspend fun iniciarSesion(usuarioOCorreo: String, clave: String) {
        val email = usuarioOCorreo.trim().lowercase().let { if ("@" in it) it else "$it@usuarios.app.example" }
        val cuerpo = JSONObject().put("email", email).put("password", clave).toString()
        // A null token makes peticion send the anon key as the bearer.
        val r = peticion("POST", "/auth/v1/token?grant_type=password", cuerpo, null)
        guardar(JSONObject(r))
    }

    fun cerrarSesion() {
        // Removes all four keys that guardar writes. No server call is made.
        prefs.edit().remove("sb_access").remove("sb_refresh").remove("sb_expira").remove("sb_uid").apply()
    }

    private fun guardar(j: JSONObject) {
        // expires_in defaults to 3600 s, so expiry is now + 3,600,000 ms. sb_uid is null when the
        // response has no user object.
        prefs.edit()
            .putString("sb_access", j.getString("access_token"))
            .putString("sb_refresh", j.getString("refresh_token"))
            .putLong("sb_expira", System.currentTimeMillis() + j.optLong("expires_in", 3600) * 1000)
            .putString("sb_uid", j.optJSONObject("user")?.optString("id"))
            .apply()
    }

    // Devuelve el token de acceso, renovándolo si falta o vence en menos de un minuto.
    private suspend fun token(): String = mutex.withLock {
        val t = prefs.getString("sb_access", null)
        val expira = prefs.getLong("sb_expira", 0)
        // Example: with expira = T, the stored token is returned until T − 60,000 ms.
        if (t != null && System.currentTimeMillis() < expira - 60_000) return t
        // Without a refresh token it fails with 401 before any network call.
        val refresh = prefs.getString("sb_refresh", null) ?: throw ErrorServidor("Sesión cerrada", 401)
        val cuerpo = JSONObject().put("refresh_token", refresh).toString()
        val r = peticion("POST", "/auth/v1/token?grant_type=refresh_token", cuerpo, null)
        guardar(JSONObject(r))
        // Non-null because guardar just stored access_token; getString throws if the key is
        // absent.
        prefs.getString("sb_access", null)!!
    }

    // --- RPC / consultas -----------------------------------------------------
    suspend fun rpc(funcion: String, params: JSONObject = JSONObject()): String =
        peticion("POST", "/rest/v1/rpc/$funcion", params.toString(), token())

    /**
     * The body is parsed as an object. A blank response reaches here as the text "null".
     */
    suspend fun rpcObj(funcion: String, params: JSONObject = JSONObject()): JSONObject =
        JSONObject(rpc(funcion, params))

    suspend fun rpcLista(funcion: String, params: JSONObject = JSONObject()): JSONArray =
        JSONArray(rpc(funcion, params))

    /**
     * consulta is appended as is, path and query string, after /rest/v1/.
     */
    suspend fun leer(consulta: String): JSONArray =
        JSONArray(peticion("GET", "/rest/v1/$consulta", null, token()))

    // --- HTTP ----------------------------------------------------------------
    private suspend fun peticion(metodo: String, ruta: String, cuerpo: String?, token: String?): String =
        withContext(Dispatchers.IO) {
            // Only failures while opening the connection or writing the body are mapped here.
            val conn = try {
                (URL(url + ruta).openConnection() as HttpURLConnection).apply {
                    requestMethod = metodo
                    connectTimeout = 10_000
                    readTimeout = 20_000
                    setRequestProperty("apikey", anon)
                    setRequestProperty("Authorization", "Bearer " + (token ?: anon))
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                    if (cuerpo != null) {
                        doOutput = true
                        // toByteArray() encodes the body as UTF-8.
                        outputStream.use { it.write(cuerpo.toByteArray()) }
                    }
                }
            } catch (e: IOException) { throw SinConexion(e) }

            try {
                // Reading responseCode sends the request, so network failures surface here.
                val codigo = try { conn.responseCode } catch (e: IOException) { throw SinConexion(e) }
                val flujo = if (codigo < 400) conn.inputStream else conn.errorStream
                // errorStream may be null; that yields an empty text.
                val texto = flujo?.bufferedReader()?.use { it.readText() } ?: ""
                if (codigo >= 400) throw ErrorServidor(mensajeDeError(texto, codigo), codigo)
                if (texto.isBlank()) "null" else texto
            } finally {
                // Runs on success and on every thrown error.
                conn.disconnect()
            }
        }

    /**
     * Tries message, error_description, msg, then error. For example,
     * {"error_description":"Invalid login credentials"} maps to the Spanish credentials message
     * (case-insensitive match), and a non-JSON body gives the generic text with the code.
     */
    private fun mensajeDeError(texto: String, codigo: Int): String = try {
        val j = JSONObject(texto)
        val m = j.optString("message").ifBlank { j.optString("error_description") }
            .ifBlank { j.optString("msg") }.ifBlank { j.optString("error") }
        when {
            m.contains("Invalid login credentials", true) -> "Usuario o contraseña incorrectos."
            m.isBlank() -> "Error del servidor ($codigo)"
            else -> m
        }
    } catch (e: Exception) { "Error del servidor ($codigo)" }
}
