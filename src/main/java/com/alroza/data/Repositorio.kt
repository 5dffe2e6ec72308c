/*
 * Joins the remote backend, the Room cache and shared preferences into one data layer. Booth
 * actions write the local row first, with pendiente bits marking what still needs uploading, and
 * then call sincronizar. Sync uploads pending rows through RPCs, reloads the session, and pulls
 * recent stays, rates and abonos. Preferences hold the session JSON, the chosen lot id, per-lot
 * rates and abonos, and printer settings, so state survives restarts and prices can be computed
 * offline. Settings changes go through code-checked RPCs and then refresh the cached data they
 * affect.
 */
package com.alroza.data

import java.time.ZoneId
import android.content.SharedPreferences
import com.alroza.logic.Abono
import com.alroza.logic.Tarifa
import com.alroza.logic.Tarifador
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every day boundary and date string below uses this zone, so "today" follows this fixed zone
 * rather than the device's default.
 */
val ZONA_RD: ZoneId = ZoneId.of("America/Santo_Domingo")

/**
 * Orquesta backend remoto + caché local + impresora. Todo lo que sale a la nube pasa
 * por las RPC; la app nunca escribe directo a las tablas.
 */
class Repositorio(
    private val sb: Supabase,
    private val db: BaseLocal,
    private val prefs: SharedPreferences,
) {
    private val dao = db.estancias()

    // Restored from the saved JSON at construction, so a relaunch shows the last session before
    // any network call.
    private val _sesion = MutableStateFlow(prefs.getString(K_SESION, null)?.let { parsearSesion(JSONObject(it)) })
    val sesion: StateFlow<Sesion?> = _sesion

    /** Tarifas y abonos del parqueo actual, cacheados para calcular sin red. */
    private val _tarifas = MutableStateFlow<List<Tarifa>>(emptyList())
    val tarifas: StateFlow<List<Tarifa>> = _tarifas
    private val _abonos = MutableStateFlow<List<Abono>>(emptyList())
    val abonos: StateFlow<List<Abono>> = _abonos

    /** Código de ajustes válido en memoria durante un cierre con descuento (no persiste). */
    private var codigoTemporal: String? = null

    // Runs after the property initializers above, so the saved lot's cached rates and abonos are
    // loaded before anyone reads them.
    init { parqueoId?.let { cargarCacheParqueo(it) } }

    // Both the backend client's session and a parsed session must be present; either one alone
    // gives false.
    val haySesion get() = sb.haySesion && _sesion.value != null
    // Read from prefs on every access. Setting a non-null id reloads that lot's cached rates and
    // abonos. Setting null leaves the previous lists in place.
    var parqueoId: String?
        get() = prefs.getString(K_PARQUEO, null)
        set(v) { prefs.edit().putString(K_PARQUEO, v).apply(); v?.let { cargarCacheParqueo(it) } }

    // Null when there is no session, no chosen lot, or the saved id is not in the session's lots.
    fun parqueoActual(): Parqueo? = _sesion.value?.parqueos?.find { it.id == parqueoId }

    // ── Sesión ──────────────────────────────────────────────────────────────

    suspend fun iniciarSesion(usuario: String, clave: String) {
        sb.iniciarSesion(usuario, clave)
        // If loading the session fails, the backend login is undone so the app is not half signed
        // in, and the error still reaches the caller.
        try { refrescarSesion() } catch (e: Exception) { sb.cerrarSesion(); throw e }
        // Non-null here because refrescarSesion either stored a parsed session or threw.
        val s = _sesion.value!!
        // Único parqueo → entra directo; varios → que elija; si el guardado ya no existe, limpiar.
        when {
            // A single lot is chosen automatically; with several lots, a saved id that is still in
            // the list is kept.
            s.parqueos.size == 1 -> parqueoId = s.parqueos[0].id
            // A saved id that is missing from the list is cleared so the user must choose again;
            // with zero lots this branch also clears it.
            s.parqueos.none { it.id == parqueoId } -> parqueoId = null
        }
    }

    suspend fun refrescarSesion() {
        val j = sb.rpcObj("mi_sesion")
        // The raw JSON is saved so that the next launch restores this session through the
        // constructor.
        prefs.edit().putString(K_SESION, j.toString()).apply()
        _sesion.value = parsearSesion(j)
    }

    suspend fun cerrarSesion() {
        sb.cerrarSesion()
        prefs.edit().remove(K_SESION).remove(K_PARQUEO).apply()
        _sesion.value = null
        // Wipes every cached stay, including rows whose pendiente bits are still set.
        dao.borrarTodo()
    }

    // ── Datos del parqueo ───────────────────────────────────────────────────

    fun estanciasDentro(p: String): Flow<List<Estancia>> = dao.dentro(p)
    // desde is computed once per call, so the returned flow keeps that day's start until
    // movimientosHoy is called again.
    fun movimientosHoy(p: String): Flow<List<Estancia>> = dao.movimientosDesde(p, inicioHoy())

    suspend fun buscarDentro(placa: String): Estancia? = parqueoId?.let {
        // Null when no lot is chosen. The plate goes through the same normalizarPlaca as
        // registrarEntrada, so it matches stored plates.
        dao.buscarDentro(it, Tarifador.normalizarPlaca(placa))
    }

    suspend fun obtener(id: String): Estancia? = dao.obtener(id)

    /** Abono vigente hoy para la placa, o null. */
    fun abonoActivo(placa: String): Abono? {
        val hoy = LocalDate.now(ZONA_RD).toString()
        // Plates must match exactly here, with no normalization. Dates are compared as ISO
        // yyyy-MM-dd strings, whose text order equals date order, and both desde and hasta are
        // inclusive.
        return _abonos.value.find { it.placa == placa && it.desde <= hoy && it.hasta >= hoy }
    }

    // ── Operación de caseta (siempre offline-first) ─────────────────────────

    /** Registra una entrada. Se guarda primero local; luego intenta subir. */
    suspend fun registrarEntrada(placaTexto: String, tipo: String): Estancia {
        val s = _sesion.value ?: error("Sin sesión")
        val p = parqueoId ?: error("Elija un parqueo")
        // These three subscription states stop new entries; any other state passes.
        when (s.suscripcion.estado) {
            "vencida" -> throw ErrorServidor("Suscripción vencida. Renueve para seguir usando AlroZa.")
            "suspendida" -> throw ErrorServidor("Cuenta suspendida. Comuníquese con AlroZa.")
            "gracia" -> throw ErrorServidor("Suscripción vencida: solo se pueden cobrar los vehículos que ya están dentro.")
        }
        val placa = Tarifador.normalizarPlaca(placaTexto)
        // Checked after normalizing, so input that normalizes to fewer than 2 characters is
        // refused.
        if (placa.length < 2) throw ErrorServidor("Escriba la placa.")
        // Only one open stay per plate per lot is allowed in the local cache.
        if (dao.buscarDentro(p, placa) != null) throw ErrorServidor("La placa $placa ya está dentro.")

        // pendiente: bit 1 = entrada por subir, bit 2 = salida por subir
        val e = Estancia(
            id = UUID.randomUUID().toString(), parqueoId = p, placa = placa,
            tipo = tipo, entrada = System.currentTimeMillis(), nombreEntrada = s.nombre,
            pendiente = 1,
        )
        // Saved before any network call, so the entry is kept even with no connection.
        dao.guardar(e)
        // Errors are swallowed. On a failure other than a server rejection, the row keeps
        // pendiente 1 and is sent again on the next sync.
        sincronizarSilencioso()
        // Re-read because the sync may have cleared pendiente, marked the row rechazada or deleted
        // it; the in-memory copy is the fallback.
        return dao.obtener(e.id) ?: e
    }

    /** Cierra una estancia con el monto ya calculado. Se guarda primero y luego se sube. */
    suspend fun registrarSalida(
        e: Estancia, salida: Long, tarifa: String?, monto: Double,
        descuento: Double, formaPago: String?, codigo: String?,
    ): Estancia {
        val s = _sesion.value ?: error("Sin sesión")
        // gracia is allowed here, unlike for entries, so cars already inside can still be charged.
        if (s.suscripcion.estado == "vencida" || s.suscripcion.estado == "suspendida")
            throw ErrorServidor("Suscripción vencida. Renueve para seguir usando AlroZa.")
        // A discount needs a code that the backend confirms through verificarCodigo, so a
        // discounted exit depends on reaching the server.
        if (descuento > 0 && (codigo.isNullOrBlank() || !verificarCodigo(codigo)))
            throw ErrorServidor(if (codigo.isNullOrBlank()) "El descuento requiere el código de configuración."
                else "Código de configuración incorrecto.")
        val minutos = Tarifador.minutos(e.entrada, salida)
        // recibo is the first 8 hex digits of the UUID in upper case. ORing 2 keeps any unsent
        // entry bit, so pendiente 1 becomes 3 and both uploads run, entry first.
        val conDatos = e.copy(
            salida = salida, nombreSalida = s.nombre, usuarioSalida = s.usuarioId,
            minutos = minutos, tarifa = tarifa, monto = monto, descuento = descuento,
            formaPago = formaPago, recibo = e.id.replace("-", "").take(8).uppercase(),
            estado = "cerrada", pendiente = e.pendiente or 2, error = null,
        )
        dao.guardar(conDatos)
        // Kept in memory only. subirPendientes sends it with every exit uploaded in that pass, so
        // a later retry sends null.
        codigoTemporal = codigo // se usa en la subida y se borra
        sincronizarSilencioso()
        return dao.obtener(e.id) ?: conDatos
    }

    // Server first: if the RPC throws, nothing changes locally. On success the row is stored as
    // anulada with pendiente 0, because the server already has the change.
    suspend fun anular(e: Estancia, codigo: String?, motivo: String?) {
        sb.rpcObj("anular_estancia", JSONObject().put("p_id", e.id).put("p_codigo", codigo).put("p_motivo", motivo))
        dao.guardar(e.copy(estado = "anulada", nota = motivo, pendiente = 0))
    }

    // Deletes only the local row; nothing is sent to the backend.
    suspend fun descartar(e: Estancia) { dao.borrar(listOf(e.id)) }

    /** Vuelve a poner por subir una estancia rechazada (entrada y, si tiene, salida) y sincroniza. */
    suspend fun reintentar(id: String) {
        // An unknown id does nothing. Otherwise pendiente 3 resends entry and exit, pendiente 1
        // only the entry, and estado is reset from rechazada to match the timestamps.
        val e = dao.obtener(id) ?: return
        dao.guardar(e.copy(pendiente = if (e.salida != null) 3 else 1, error = null,
            estado = if (e.salida != null) "cerrada" else "dentro"))
        // Unlike sincronizarSilencioso, errors here reach the caller.
        sincronizar()
    }

    // ── Sincronización ──────────────────────────────────────────────────────

    suspend fun sincronizarSilencioso() { try { sincronizar() } catch (_: Exception) {} }

    /** Sube lo pendiente y baja el estado vigente del parqueo activo. Lanza error informativo. */
    suspend fun sincronizar() {
        // Uploads first, so the download that follows reflects local changes; the download skips
        // any ids that are still pending.
        subirPendientes()
        // With no chosen lot, only the upload happens.
        val p = parqueoId ?: return
        refrescarSesion()
        bajarEstancias(p)
        bajarTarifasYAbonos(p)
    }

    private suspend fun subirPendientes() {
        for (e in dao.pendientes()) {
            var cur = e
            try {
                // Bit 1 means send the entry. Clearing and saving the bit right away means a
                // failure in the exit step does not resend the entry.
                if ((cur.pendiente and 1) != 0) {
                    sb.rpcObj("registrar_entrada", JSONObject()
                        .put("p_id", cur.id).put("p_parqueo", cur.parqueoId)
                        .put("p_placa", cur.placa).put("p_tipo", cur.tipo)
                        .put("p_entrada", Instant.ofEpochMilli(cur.entrada).toString()))
                    // 1.inv() clears only bit 1; for example, 3 becomes 2.
                    cur = cur.copy(pendiente = cur.pendiente and 1.inv())
                    dao.guardar(cur)
                }
                if ((cur.pendiente and 2) != 0) {
                    // salida is asserted because bit 2 is set only together with an exit time, in
                    // registrarSalida and reintentar.
                    sb.rpcObj("registrar_salida", JSONObject()
                        .put("p_id", cur.id)
                        .put("p_salida", Instant.ofEpochMilli(cur.salida!!).toString())
                        .put("p_minutos", cur.minutos).put("p_tarifa", cur.tarifa)
                        .put("p_monto", cur.monto).put("p_descuento", cur.descuento)
                        .put("p_forma_pago", cur.formaPago).put("p_recibo", cur.recibo)
                        .put("p_codigo", codigoTemporal ?: JSONObject.NULL))
                    cur = cur.copy(pendiente = 0)
                    dao.guardar(cur)
                }
            } catch (err: ErrorServidor) {
                // Sesión vencida: parar y que el usuario vuelva a entrar.
                if (err.codigo == 401) throw err
                // Error permanente del servidor: se marca y se avisa, no se reintenta en bucle.
                dao.guardar(cur.copy(pendiente = 0, estado = if ((cur.pendiente and 1) != 0) "rechazada" else cur.estado, error = err.message))
            }
        }
        // Reached only when no exception escapes the loop; the code is then dropped.
        codigoTemporal = null
    }

    private suspend fun bajarEstancias(p: String) {
        // The window starts at yesterday's local midnight (86_400_000 ms is one day), so stays
        // that left yesterday or today come down.
        val desde = Instant.ofEpochMilli(inicioHoy() - 86_400_000L).toString()
        // Server filter: still inside, or left since desde; at most 2000 rows, newest entry first.
        val arr = sb.leer("estancias?parqueo_id=eq.$p&or=(estado.eq.dentro,salida.gte.$desde)&order=entrada.desc&limit=2000")
        val idsVistos = HashSet<String>()
        // Ids with unsent local changes; their server copies are ignored so local edits are not
        // overwritten.
        val pendientesIds = dao.pendientes().associateBy { it.id }
        for (i in 0 until arr.length()) {
            val j = arr.getJSONObject(i); val id = j.getString("id"); idsVistos.add(id)
            if (id in pendientesIds) continue // no pisar lo que está local sin subir
            dao.guardar(estanciaDeJson(j))
        }
        // Lo que sigue dentro en local pero ya no viene de la nube se borra.
        val dentroLocal = dao.idsDentroSincronizados(p)
        // Only synced open rows are candidates, so a pending local entry is never deleted here.
        val borrar = dentroLocal.filter { it !in idsVistos }
        if (borrar.isNotEmpty()) dao.borrar(borrar)
        // Closed rows whose exit is before midnight seven days back are removed; open rows never
        // match because their salida is null.
        dao.limpiarViejas(inicioHoy() - 7 * 86_400_000L) // más de 7 días
    }

    private suspend fun bajarTarifasYAbonos(p: String) {
        val t = sb.leer("tarifas?parqueo_id=eq.$p&activa=eq.true&order=orden")
        val hoy = LocalDate.now(ZONA_RD).toString()
        val a = sb.leer("abonos?parqueo_id=eq.$p&activo=eq.true&hasta=gte.$hoy&order=hasta")
        // Raw arrays go under per-lot prefs keys, so cargarCacheParqueo can restore them offline
        // or after switching lots.
        prefs.edit().putString("tarifas_$p", t.toString()).putString("abonos_$p", a.toString()).apply()
        _tarifas.value = parsearTarifas(t); _abonos.value = parsearAbonos(a)
    }

    private fun cargarCacheParqueo(p: String) {
        // A lot that has never been synced gets empty lists instead of keeping another lot's data.
        _tarifas.value = prefs.getString("tarifas_$p", null)?.let { parsearTarifas(JSONArray(it)) } ?: emptyList()
        _abonos.value = prefs.getString("abonos_$p", null)?.let { parsearAbonos(JSONArray(it)) } ?: emptyList()
    }

    // ── Red de parqueos (dueño) ─────────────────────────────────────────────

    suspend fun resumenParqueos(): List<ResumenParqueo> {
        val a = sb.rpcLista("resumen_parqueos")
        return (0 until a.length()).map { a.getJSONObject(it) }.map {
            // optInt and optDouble fall back to 0 when a field is missing.
            ResumenParqueo(it.getString("id"), it.getString("nombre"), it.optInt("capacidad"),
                it.optInt("dentro"), it.optInt("salidas_hoy"), it.optDouble("ingresos_hoy", 0.0))
        }
    }

    suspend fun crearParqueo(nombre: String, capacidad: Int, codigo: String) {
        val j = sb.rpcObj("crear_parqueo", JSONObject().put("p_nombre", nombre).put("p_capacidad", capacidad).put("p_codigo", codigo))
        refrescarSesion()
        // The new lot is chosen after the session reload, so parqueoActual can find it in the
        // refreshed list.
        parqueoId = j.getString("id")
    }

    // ── Configuración (todo pide el código) ─────────────────────────────────

    suspend fun verificarCodigo(codigo: String?): Boolean =
        sb.rpc("verificar_codigo", JSONObject().put("p_parqueo", parqueoId).put("p_codigo", codigo)).trim() == "true"

    suspend fun guardarParqueo(codigo: String, datos: JSONObject) {
        sb.rpcObj("guardar_parqueo", JSONObject().put("p_parqueo", parqueoId).put("p_codigo", codigo).put("p_datos", datos))
        // Lot data lives in the session JSON, so the session is reloaded to show the change.
        refrescarSesion()
    }

    suspend fun guardarTarifa(codigo: String, t: JSONObject) {
        sb.rpcObj("guardar_tarifa", JSONObject().put("p_parqueo", parqueoId).put("p_codigo", codigo).put("p_t", t))
        // Reloads rates and abonos from the server, updating both the prefs cache and the flows.
        parqueoId?.let { bajarTarifasYAbonos(it) }
    }

    suspend fun guardarAbono(codigo: String, a: JSONObject) {
        sb.rpcObj("guardar_abono", JSONObject().put("p_parqueo", parqueoId).put("p_codigo", codigo).put("p_a", a))
        parqueoId?.let { bajarTarifasYAbonos(it) }
    }

    suspend fun usuarios(): List<UsuarioTurno> {
        val a = sb.leer("usuarios?parqueo_id=eq.$parqueoId&order=creado")
        return (0 until a.length()).map { a.getJSONObject(it) }.map {
            UsuarioTurno(it.getString("id"), it.getString("usuario"), it.getString("nombre"), it.getBoolean("activo"))
        }
    }

    suspend fun crearUsuario(codigo: String, usuario: String, nombre: String, clave: String) {
        sb.rpcObj("crear_usuario", JSONObject().put("p_parqueo", parqueoId).put("p_codigo", codigo)
            .put("p_usuario", usuario).put("p_nombre", nombre).put("p_clave", clave))
    }

    suspend fun editarUsuario(codigo: String, id: String, activo: Boolean?, clave: String?) {
        // Null values are sent as JSON null, because org.json's put with a null value removes the
        // key instead.
        sb.rpc("editar_usuario", JSONObject().put("p_usuario_id", id).put("p_codigo", codigo)
            .put("p_activo", activo ?: JSONObject.NULL).put("p_clave", clave ?: JSONObject.NULL))
    }

    suspend fun cambiarCodigo(actual: String, nuevo: String) {
        sb.rpc("cambiar_codigo", JSONObject().put("p_parqueo", parqueoId).put("p_actual", actual).put("p_nuevo", nuevo))
    }

    // ── Preferencias de la impresora por teléfono ───────────────────────────

    var impresoraMac: String?
        get() = prefs.getString("impresora_mac", null); set(v) { prefs.edit().putString("impresora_mac", v).apply() }
    var impresoraNombre: String?
        get() = prefs.getString("impresora_nombre", null); set(v) { prefs.edit().putString("impresora_nombre", v).apply() }
    // False until it has been set.
    var papel80: Boolean
        get() = prefs.getBoolean("papel80", false); set(v) { prefs.edit().putBoolean("papel80", v).apply() }

    fun guardarImpresora(mac: String?, nombre: String?, papel80: Boolean) {
        impresoraMac = mac; impresoraNombre = nombre; this.papel80 = papel80
    }

    // Room flow that re-emits whenever the estancias table changes.
    val pendientes = dao.cuantosPendientes()

    // ── Mapeo JSON ↔ modelo ─────────────────────────────────────────────────

    companion object {
        // Prefs keys for the raw session JSON and the chosen lot id; cerrarSesion removes both.
        private const val K_SESION = "sesion"
        private const val K_PARQUEO = "parqueo_id"

        // Today's midnight in ZONA_RD as epoch milliseconds; every day window above is an offset
        // from it.
        fun inicioHoy(): Long = LocalDate.now(ZONA_RD)
            .atStartOfDay(ZONA_RD).toInstant().toEpochMilli()

        // Blank input or the literal text null counts as missing; anything else must be an ISO
        // offset date-time, or parsing throws.
        fun fecha(s: String?): Long? =
            if (s.isNullOrBlank() || s == "null") null
            else OffsetDateTime.parse(s).toInstant().toEpochMilli()

        // isNull is true for both a missing key and JSON null, so either case gives null.
        private fun JSONObject.txt(k: String): String? = if (isNull(k)) null else optString(k)
        private fun JSONObject.num(k: String): Double? = if (isNull(k) || !has(k)) null else optDouble(k)

        // Server rows arrive with pendiente 0 because they are already synced; entrada must be
        // present and parseable, or this throws.
        fun estanciaDeJson(j: JSONObject) = Estancia(
            id = j.getString("id"), parqueoId = j.getString("parqueo_id"),
            placa = j.getString("placa"), tipo = j.getString("tipo_vehiculo"),
            entrada = fecha(j.getString("entrada"))!!, nombreEntrada = j.txt("nombre_entrada"),
            salida = fecha(j.txt("salida")), nombreSalida = j.txt("nombre_salida"),
            usuarioSalida = j.txt("usuario_salida"),
            minutos = if (j.isNull("minutos")) null else j.getLong("minutos"),
            tarifa = j.txt("tarifa_nombre"), monto = j.num("monto"), descuento = j.num("descuento") ?: 0.0,
            formaPago = j.txt("forma_pago"), recibo = j.txt("recibo"),
            estado = j.getString("estado"), nota = j.txt("nota"), pendiente = 0,
        )

        // A missing fraccion_min defaults to 60, gracia_min and orden to 0, and tope_diario to
        // null.
        fun parsearTarifas(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }.map {
            Tarifa(it.getString("id"), it.getString("nombre"), it.txt("tipo_vehiculo"),
                it.getString("modalidad"), it.getDouble("monto"), it.optInt("gracia_min"),
                it.optInt("fraccion_min", 60), it.num("tope_diario"), it.optInt("orden"))
        }

        fun parsearAbonos(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }.map {
            Abono(it.getString("id"), it.getString("placa"), it.txt("cliente"), it.getString("periodo"),
                it.getDouble("monto"), it.getString("desde"), it.getString("hasta"))
        }

        // Missing direccion, telefono and ticket texts become empty strings, moneda defaults to
        // RD$, and tipos_vehiculo to Carro and Moto. Null max limits stay null.
        fun parsearSesion(j: JSONObject): Sesion {
            val d = j.getJSONObject("dueno"); val ps = j.getJSONArray("parqueos")
            return Sesion(
                rol = j.getString("rol"), usuarioId = j.getString("usuario_id"), nombre = j.getString("nombre"),
                suscripcion = Suscripcion(d.getString("plan"), d.getString("plan_id"), d.getString("vence"),
                    d.getString("estado"), d.optInt("dias_restantes"),
                    if (d.isNull("max_parqueos")) null else d.getInt("max_parqueos"),
                    if (d.isNull("max_turnos")) null else d.getInt("max_turnos")),
                parqueos = (0 until ps.length()).map { ps.getJSONObject(it) }.map { p ->
                    Parqueo(p.getString("id"), p.getString("nombre"), p.txt("direccion") ?: "",
                        p.txt("telefono") ?: "", p.optInt("capacidad"), p.txt("ticket_encabezado") ?: "",
                        p.txt("ticket_pie") ?: "", p.optString("moneda", "RD$"),
                        p.optJSONArray("tipos_vehiculo")?.let { ta ->
                            (0 until ta.length()).map { ta.getString(it) }
                        } ?: listOf("Carro", "Moto"))
                },
            )
        }
    }
}
