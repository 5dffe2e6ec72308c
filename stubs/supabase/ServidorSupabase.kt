// Stand-in for the Supabase backend (GoTrue auth + PostgREST RPCs and table reads), which can't be
// had here: an HTTP server on 127.0.0.1:54321 keeping its data in memory, seeded from
// stubs/supabase/semilla.json. Only the endpoints and fields the app calls.
package stubs.supabase

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object ServidorSupabase {
    /** Segundos de vida de un access token (expires_in). */
    var vigencia = 3600L
    /** Tablas en memoria: dueno, usuarios, parqueos, tarifas, abonos, estancias. */
    lateinit var datos: JSONObject
    private var servidor: HttpServer? = null
    private val tokens = HashMap<String, Pair<String, Long>>()
    private val refrescos = HashMap<String, String>()
    private val ZONA = ZoneId.of("America/Santo_Domingo")
    private val CAMPOS_PARQUEO = arrayOf("id", "nombre", "direccion", "telefono", "capacidad",
        "ticket_encabezado", "ticket_pie", "moneda", "tipos_vehiculo")

    private class Fallo(val codigo: Int, mensaje: String, val clave: String = "message") : Exception(mensaje)

    init { reiniciarDatos() }

    fun iniciar() {
        if (servidor != null) return
        servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 54321), 0).apply {
            createContext("/") { atender(it) }; start()
        }
    }

    /** Apaga el servidor conservando los datos (simula la red caída). */
    fun detener() { servidor?.stop(0); servidor = null }

    @Synchronized fun reiniciarDatos() {
        datos = JSONObject(File("stubs/supabase/semilla.json").readText())
        tokens.clear(); refrescos.clear()
    }

    /** Solo para pruebas: fija el estado de la suscripción del dueño. */
    @Synchronized fun suscripcion(estado: String) { datos.getJSONObject("dueno").put("estado", estado) }

    private fun atender(x: HttpExchange) {
        val (codigo, texto) = try {
            synchronized(this) { 200 to responder(x) }
        } catch (e: Fallo) {
            e.codigo to JSONObject().put(e.clave, e.message).toString()
        } catch (e: Exception) {
            500 to JSONObject().put("message", e.toString()).toString()
        }
        val b = texto.toByteArray()
        x.responseHeaders.add("Content-Type", "application/json")
        x.sendResponseHeaders(codigo, b.size.toLong())
        x.responseBody.use { it.write(b) }
    }

    private fun responder(x: HttpExchange): String {
        val ruta = x.requestURI.path
        val cuerpo = x.requestBody.readBytes().decodeToString().ifBlank { "{}" }
        // Neither this route nor any other reads the apikey header, whereas the Supabase API
        // gateway rejects requests that lack it.
        if (ruta == "/auth/v1/token") return auth(x.requestURI.query ?: "", JSONObject(cuerpo)).toString()
        val t = tokens[x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
        if (t == null || t.second < System.currentTimeMillis()) throw Fallo(401, "JWT expired")
        val u = filas("usuarios").first { it.getString("id") == t.first }
        if (ruta.startsWith("/rest/v1/rpc/")) return rpc(ruta.substringAfterLast('/'), u, JSONObject(cuerpo)).toString()
        if (x.requestMethod == "GET") return leer(ruta.removePrefix("/rest/v1/"), x.requestURI.query ?: "", u).toString()
        throw Fallo(404, "No existe $ruta")
    }

    private fun auth(q: String, b: JSONObject): JSONObject {
        val u = if ("grant_type=refresh_token" in q) refrescos.remove(b.optString("refresh_token"))
            ?.let { id -> filas("usuarios").find { it.getString("id") == id } }
        else filas("usuarios").find {
            it.getString("usuario") + "@usuarios.app.example" == b.optString("email") && it.getString("clave") == b.optString("password")
        }
        if (u == null || !u.getBoolean("activo")) throw Fallo(400, "Invalid login credentials", "error_description")
        val id = u.getString("id"); val a = UUID.randomUUID().toString(); val r = UUID.randomUUID().toString()
        tokens[a] = id to System.currentTimeMillis() + vigencia * 1000
        refrescos[r] = id
        return JSONObject().put("access_token", a).put("refresh_token", r).put("expires_in", vigencia)
            .put("user", JSONObject().put("id", id))
    }

    // ── Tablas y permisos ───────────────────────────────────────────────────

    private fun tabla(n: String) = datos.getJSONArray(n)
    private fun filas(n: String) = tabla(n).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun esDueno(u: JSONObject) = u.getString("rol") == "dueno"
    private fun soloDueno(u: JSONObject) { if (!esDueno(u)) throw Fallo(403, "Solo el dueño puede hacer esto.") }
    private fun nuevoId() = UUID.randomUUID().toString()

    /** Parqueos que el usuario puede tocar: el dueño todos los suyos, el cajero solo el propio. */
    private fun accesibles(u: JSONObject) =
        if (esDueno(u)) filas("parqueos").map { it.getString("id") } else listOf(u.getString("parqueo_id"))

    private fun parqueo(u: JSONObject, id: String) = filas("parqueos")
        .find { it.getString("id") == id && id in accesibles(u) } ?: throw Fallo(403, "Sin acceso a este parqueo.")

    private fun revisarCodigo(p: JSONObject, codigo: String) {
        if (p.getString("codigo") != codigo) throw Fallo(400, "Código de configuración incorrecto.")
    }

    /** Parqueo de p_parqueo, tras comprobar su código de configuración (p_codigo). */
    private fun conCodigo(u: JSONObject, b: JSONObject) =
        parqueo(u, b.optString("p_parqueo")).also { revisarCodigo(it, b.optString("p_codigo")) }

    private fun fila(u: JSONObject, n: String, id: String) = filas(n)
        .find { it.getString("id") == id && it.optString("parqueo_id") in accesibles(u) } ?: throw Fallo(404, "No existe $id.")

    /** Alta (id vacío o desconocido) o cambio de una fila de tarifas/abonos con los campos presentes en j. */
    private fun guardarFila(n: String, pid: String, j: JSONObject, base: JSONObject, campos: List<String>) {
        val f = filas(n).find { it.getString("id") == j.optString("id") && it.getString("parqueo_id") == pid }
            ?: base.put("id", nuevoId()).put("parqueo_id", pid).also { tabla(n).put(it) }
        for (k in campos) if (j.has(k)) {
            val v = j.get(k)
            f.put(k, if (v == "" || v == JSONObject.NULL) null else if (k == "tope_diario") v.toString().toDouble() else v)
        }
    }

    // ── RPC ─────────────────────────────────────────────────────────────────

    private fun rpc(fn: String, u: JSONObject, b: JSONObject): Any? = when (fn) {
        "mi_sesion" -> {
            val d = datos.getJSONObject("dueno")
            JSONObject().put("rol", u.getString("rol")).put("usuario_id", u.getString("id")).put("nombre", u.getString("nombre"))
                .put("dueno", JSONObject(d, arrayOf("plan", "plan_id", "vence", "estado", "max_parqueos", "max_turnos"))
                    .put("dias_restantes", ChronoUnit.DAYS.between(LocalDate.now(ZONA), LocalDate.parse(d.getString("vence"))).coerceAtLeast(0)))
                .put("parqueos", JSONArray(accesibles(u).map { JSONObject(parqueo(u, it), CAMPOS_PARQUEO) }))
        }
        "registrar_entrada" -> {
            val pid = parqueo(u, b.getString("p_parqueo")).getString("id"); val placa = b.getString("p_placa")
            if (filas("estancias").any { it.getString("parqueo_id") == pid && it.getString("placa") == placa && it.getString("estado") == "dentro" })
                throw Fallo(400, "La placa $placa ya está dentro.")
            tabla("estancias").put(JSONObject().put("id", b.getString("p_id")).put("parqueo_id", pid).put("placa", placa)
                .put("tipo_vehiculo", b.getString("p_tipo")).put("entrada", b.getString("p_entrada"))
                .put("nombre_entrada", u.getString("nombre")).put("descuento", 0).put("estado", "dentro"))
            JSONObject().put("ok", true)
        }
        "registrar_salida" -> {
            val e = fila(u, "estancias", b.getString("p_id"))
            if (b.optDouble("p_descuento", 0.0) > 0) revisarCodigo(parqueo(u, e.getString("parqueo_id")), b.optString("p_codigo"))
            e.put("salida", b.getString("p_salida")).put("nombre_salida", u.getString("nombre")).put("usuario_salida", u.getString("id"))
                .put("minutos", b.opt("p_minutos")).put("tarifa_nombre", b.opt("p_tarifa")).put("monto", b.opt("p_monto"))
                .put("descuento", b.optDouble("p_descuento", 0.0)).put("forma_pago", b.opt("p_forma_pago"))
                .put("recibo", b.opt("p_recibo")).put("estado", "cerrada")
            JSONObject().put("ok", true)
        }
        "anular_estancia" -> {
            val e = fila(u, "estancias", b.getString("p_id"))
            revisarCodigo(parqueo(u, e.getString("parqueo_id")), b.optString("p_codigo"))
            e.put("estado", "anulada").put("nota", b.opt("p_motivo"))
            JSONObject().put("ok", true)
        }
        "verificar_codigo" -> parqueo(u, b.optString("p_parqueo")).getString("codigo") == b.optString("p_codigo")
        "guardar_parqueo" -> {
            val p = conCodigo(u, b); val d = b.getJSONObject("p_datos")
            for (k in CAMPOS_PARQUEO) if (k != "id" && d.has(k)) p.put(k, d.get(k))
            JSONObject().put("ok", true)
        }
        "guardar_tarifa" -> {
            guardarFila("tarifas", conCodigo(u, b).getString("id"), b.getJSONObject("p_t"),
                JSONObject().put("gracia_min", 0).put("fraccion_min", 60).put("orden", 0).put("activa", true),
                listOf("nombre", "tipo_vehiculo", "modalidad", "monto", "gracia_min", "fraccion_min", "tope_diario", "orden", "activa"))
            JSONObject().put("ok", true)
        }
        "guardar_abono" -> {
            guardarFila("abonos", conCodigo(u, b).getString("id"), b.getJSONObject("p_a"), JSONObject().put("activo", true),
                listOf("placa", "cliente", "telefono", "periodo", "monto", "desde", "hasta", "activo"))
            JSONObject().put("ok", true)
        }
        "crear_usuario" -> {
            soloDueno(u)
            val pid = conCodigo(u, b).getString("id"); val usuario = b.getString("p_usuario").trim().lowercase()
            val max = datos.getJSONObject("dueno").optInt("max_turnos", Int.MAX_VALUE)
            if (filas("usuarios").count { it.optString("parqueo_id") == pid && it.getString("rol") == "cajero" } >= max)
                throw Fallo(400, "Su plan permite hasta $max usuario(s) por parqueo.")
            if (filas("usuarios").any { it.getString("usuario") == usuario }) throw Fallo(400, "El usuario $usuario ya existe.")
            tabla("usuarios").put(JSONObject().put("id", nuevoId()).put("parqueo_id", pid).put("usuario", usuario)
                .put("clave", b.getString("p_clave")).put("nombre", b.getString("p_nombre")).put("rol", "cajero")
                .put("activo", true).put("creado", Instant.now().toString()))
            JSONObject().put("ok", true)
        }
        "editar_usuario" -> {
            soloDueno(u)
            val c = fila(u, "usuarios", b.getString("p_usuario_id"))
            revisarCodigo(parqueo(u, c.getString("parqueo_id")), b.optString("p_codigo"))
            if (!b.isNull("p_activo")) c.put("activo", b.getBoolean("p_activo"))
            if (!b.isNull("p_clave")) c.put("clave", b.getString("p_clave"))
            null
        }
        "cambiar_codigo" -> {
            soloDueno(u)
            val p = parqueo(u, b.optString("p_parqueo")); revisarCodigo(p, b.optString("p_actual"))
            p.put("codigo", b.getString("p_nuevo")); null
        }
        "resumen_parqueos" -> {
            soloDueno(u)
            val hoy = LocalDate.now(ZONA).atStartOfDay(ZONA).toInstant()
            JSONArray(filas("parqueos").map { p ->
                val es = filas("estancias").filter { it.getString("parqueo_id") == p.getString("id") }
                val salidas = es.filter { it.getString("estado") == "cerrada" && !OffsetDateTime.parse(it.getString("salida")).toInstant().isBefore(hoy) }
                JSONObject(p, arrayOf("id", "nombre", "capacidad")).put("dentro", es.count { it.getString("estado") == "dentro" })
                    .put("salidas_hoy", salidas.size).put("ingresos_hoy", salidas.sumOf { it.optDouble("monto", 0.0) - it.optDouble("descuento", 0.0) })
            })
        }
        "crear_parqueo" -> {
            soloDueno(u)
            val max = datos.getJSONObject("dueno").optInt("max_parqueos", Int.MAX_VALUE)
            if (tabla("parqueos").length() >= max) throw Fallo(400, "Su plan permite hasta $max parqueo(s).")
            if (b.getString("p_codigo").length < 4) throw Fallo(400, "El código debe tener mínimo 4 dígitos.")
            val id = nuevoId(); val nombre = b.getString("p_nombre")
            tabla("parqueos").put(JSONObject().put("id", id).put("nombre", nombre).put("direccion", "").put("telefono", "")
                .put("capacidad", b.getInt("p_capacidad")).put("ticket_encabezado", nombre).put("ticket_pie", "")
                .put("moneda", "RD$").put("tipos_vehiculo", JSONArray(listOf("Carro", "Moto"))).put("codigo", b.getString("p_codigo")))
            JSONObject().put("id", id)
        }
        else -> throw Fallo(404, "Could not find the function public.$fn")
    }

    // ── Lecturas con filtros PostgREST (col=op.valor, or=(…), order, limit) ──

    private fun leer(n: String, q: String, u: JSONObject): JSONArray {
        if (n !in listOf("estancias", "tarifas", "abonos", "usuarios")) throw Fallo(404, "No existe la tabla $n")
        var r = filas(n).filter { it.optString("parqueo_id") in accesibles(u) }
        var limite = Int.MAX_VALUE
        for (par in q.split('&').filter { it.isNotEmpty() }) {
            val k = par.substringBefore('='); val v = par.substringAfter('=')
            // select is ignored, so every column comes back except clave and rol, whereas
            // PostgREST returns only the columns listed in select.
            when (k) {
                "select" -> {}
                "limit" -> limite = v.toInt()
                "order" -> {
                    val col = v.substringBefore('.')
                    val cmp = Comparator<JSONObject> { a, b -> comparar(a.optString(col), b.optString(col)) }
                    r = r.sortedWith(if (v.endsWith(".desc")) cmp.reversed() else cmp)
                }
                "or" -> {
                    // Conditions are split on every comma and each is read as col.op.value, so
                    // nested and(...) groups and values containing commas, which PostgREST
                    // accepts, are not handled.
                    val conds = v.removePrefix("(").removeSuffix(")").split(',')
                    r = r.filter { f -> conds.any { cumple(f, it.substringBefore('.'), it.substringAfter('.')) } }
                }
                else -> r = r.filter { cumple(it, k, v) }
            }
        }
        return JSONArray(r.take(limite).map { JSONObject(it.toString()).apply { remove("clave"); remove("rol") } })
    }

    private fun cumple(f: JSONObject, col: String, opv: String): Boolean {
        if (f.isNull(col)) return false
        // Both sides are compared as an instant, a number or else text, whatever the column holds,
        // whereas PostgREST compares in the column's own SQL type.
        val c = comparar(f.get(col).toString(), opv.substringAfter('.'))
        return when (opv.substringBefore('.')) {
            "eq" -> c == 0; "neq" -> c != 0; "gt" -> c > 0; "gte" -> c >= 0; "lt" -> c < 0; "lte" -> c <= 0
            else -> throw Fallo(400, "Operador no soportado: $opv")
        }
    }

    /** Compara como instantes ISO-8601, como números o, si no, como texto. */
    private fun comparar(a: String, b: String): Int =
        runCatching { OffsetDateTime.parse(a).toInstant().compareTo(OffsetDateTime.parse(b).toInstant()) }.getOrNull()
            ?: a.toDoubleOrNull()?.let { x -> b.toDoubleOrNull()?.let { x.compareTo(it) } }
            ?: a.compareTo(b)
}
