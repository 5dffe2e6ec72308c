/*
 * Holds app-wide state for the Compose screens: a repository built from the shared preferences, a
 * Supabase client and the local database; a Bluetooth printer manager; and a screen stack exposed
 * as a StateFlow. Screens call ir, atras and raiz to navigate, and pass work to ejecutar, which
 * runs it in viewModelScope and turns any thrown message into the aviso text. A 60-second loop
 * started by iniciarBucle syncs in the background while a session exists. Printing checks the
 * chosen printer MAC and reconnects only when a different device is needed.
 */
package com.alroza.ui

import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alroza.R
import com.alroza.data.BaseLocal
import com.alroza.data.Estancia
import com.alroza.data.Repositorio
import com.alroza.data.Supabase
import com.alroza.data.ZONA_RD
import com.alroza.logic.Abono
import com.alroza.printer.BluetoothPrinterManager
import com.alroza.printer.Ticket
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Respuesta de una operación de cuenta: si salió bien y el mensaje para el usuario. */
data class AuthRespuesta(val ok: Boolean, val mensaje: String)

/** Estado de la app: navegación, avisos, repositorio, impresora y el bucle de sincronización. */
class AppVM(app: Application) : AndroidViewModel(app) {
    /**
     * One preferences file, "alroza", is shared by the Supabase client and the repository.
     */
    private val prefs = app.getSharedPreferences("alroza", Context.MODE_PRIVATE)
    val repo = Repositorio(
        Supabase(app.getString(R.string.supabase_url), app.getString(R.string.supabase_anon), prefs),
        BaseLocal.crear(app),
        prefs,
    )
    val impresora = BluetoothPrinterManager(app)

    private val pila = ArrayList<Pantalla>()
    /**
     * Picked once, when the ViewModel is built: with no session the app opens on Login; with a
     * session and a current parking it opens on Parqueo; otherwise on MisParqueos.
     */
    private val _pantalla = MutableStateFlow(
        when {
            !repo.haySesion -> Pantalla.Login
            repo.parqueoActual() != null -> Pantalla.Parqueo
            else -> Pantalla.MisParqueos
        }
    )
    val pantalla: StateFlow<Pantalla> = _pantalla
    val aviso = MutableStateFlow<String?>(null)

    /**
     * ir pushes the current screen before switching; atras pops it back and, on an empty stack,
     * returns early and leaves the screen as it is; raiz drops all history.
     */
    fun ir(p: Pantalla) { pila.add(_pantalla.value); _pantalla.value = p }
    fun atras() { _pantalla.value = pila.removeLastOrNull() ?: return }
    fun raiz(p: Pantalla) { pila.clear(); _pantalla.value = p }

    private var bucle: Job? = null
    fun iniciarBucle() {
        // A second call while the loop is running does nothing, so there is never more than one
        // sync loop from here.
        if (bucle?.isActive == true) return
        bucle = viewModelScope.launch {
            // Runs until detenerBucle or the end of viewModelScope; each pass syncs only while
            // signed in, then waits 60 s.
            while (true) { if (repo.haySesion) repo.sincronizarSilencioso(); delay(60_000) }
        }
    }
    fun detenerBucle() { bucle?.cancel(); bucle = null }

    fun ejecutar(bloque: suspend () -> Unit) {
        viewModelScope.launch {
            try { bloque() } catch (e: Exception) { aviso.value = e.message ?: e.toString() }
        }
    }

    /**
     * Returns false without printing when no printer is chosen (with a message) or when there is
     * no current parking (silently); send errors become the aviso and also return false.
     */
    suspend fun imprimir(e: Estancia, copia: Boolean = false): Boolean {
        val mac = repo.impresoraMac ?: run { aviso.value = "Elija una impresora en Impresora"; return false }
        val p = repo.parqueoActual() ?: return false
        return try {
            if (impresora.macConectada != mac) impresora.conectar(mac)
            impresora.enviar(Ticket.recibo(p, e, repo.papel80, copia))
            true
        } catch (err: Exception) { aviso.value = err.message; false }
    }

    /**
     * Unlike imprimir, errors are not caught here and go to the caller; the current parking may be
     * null.
     */
    suspend fun imprimirPrueba(mac: String) {
        if (impresora.macConectada != mac) impresora.conectar(mac)
        impresora.enviar(Ticket.prueba(repo.parqueoActual(), repo.papel80))
    }

    fun toast(msg: String) = Toast.makeText(getApplication(), msg, Toast.LENGTH_SHORT).show()
    fun vibrar() = vibrar(getApplication())

    suspend fun cambiarCodigoAccesoDueno(actual: String, nuevo: String): AuthRespuesta = try {
        repo.cambiarCodigo(actual, nuevo)
        // The stored code is replaced only after the repository call returned without throwing.
        codigoConfig = nuevo
        AuthRespuesta(true, "Código cambiado")
    } catch (e: Exception) { AuthRespuesta(false, e.message ?: "Error") }

    fun agregarAbono(placa: String, cliente: String, telefono: String, periodo: String, monto: Double, codigo: String) =
        ejecutar {
            // The start is today in ZONA_RD; "anual" adds one year and any other periodo adds one
            // month, and toString writes both dates as ISO yyyy-MM-dd.
            val desde = LocalDate.now(ZONA_RD)
            val hasta = if (periodo == "anual") desde.plusYears(1) else desde.plusMonths(1)
            repo.guardarAbono(codigo, JSONObject().put("placa", placa).put("cliente", cliente)
                .put("telefono", telefono).put("periodo", periodo).put("monto", monto)
                .put("desde", desde.toString()).put("hasta", hasta.toString()))
        }

    fun eliminarAbono(a: Abono, codigo: String) =
        ejecutar { repo.guardarAbono(codigo, JSONObject().put("id", a.id).put("activo", false)) }
}
