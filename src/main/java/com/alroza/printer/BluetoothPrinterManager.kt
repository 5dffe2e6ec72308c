package com.alroza.printer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

/**
 * Gestor de impresión por Bluetooth SPP (Serial Port Profile).
 *
 * Cubre el ciclo completo:
 *  1. Permisos Bluetooth.
 *  2. Listar dispositivos emparejados filtrando impresoras térmicas.
 *  3. Conectar a la impresora por SDP UUID `00001101-0000-1000-8000-00805F9B34FB` (SPP).
 *  4. Enviar bytes (comandos ESC/POS) por el `OutputStream`.
 *  5. Cerrar la conexión correctamente.
 *
 * Las operaciones de E/S se ejecutan en `Dispatchers.IO` para no bloquear la UI.
 */
class BluetoothPrinterManager(private val context: Context) {

    companion object {
        /** UUID estándar para Bluetooth Serial (SPP). */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /** Palabras clave (en minúsculas) que identifican impresoras térmicas comunes. */
        private val PATRONES_IMPRESORA = listOf("printer", "pos", "thermal", "58", "80")
    }

    /**
     * Null when the device has no BluetoothManager, and every caller handles that case.
     */
    private val adapter: BluetoothAdapter? by lazy {
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    }

    private var socket: BluetoothSocket? = null
    private var outputStream: OutputStream? = null

    /** Dispositivo al que estamos conectados actualmente (null si no hay conexión). */
    var dispositivoConectado: BluetoothDevice? = null
        private set

    // ---------------------------------------------------------------- Permisos

    /** ¿El dispositivo soporta Bluetooth? */
    val bluetoothDisponible: Boolean get() = adapter != null

    /** ¿Bluetooth está encendido? (false si faltan permisos). */
    val bluetoothActivado: Boolean
        get() = tienePermisos() && (adapter?.isEnabled == true)

    /**
     * Comprueba los permisos según la versión de Android:
     *  - Android 12+ (S): BLUETOOTH_CONNECT / BLUETOOTH_SCAN (runtime).
     *  - Android 11 e inferior: BLUETOOTH / BLUETOOTH_ADMIN (instalación).
     */
    fun tienePermisos(): Boolean {
        val permisos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
        }
        return permisos.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /** Lista de permisos runtime a solicitar (vacía si es Android ≤ 11). */
    fun permisosRequeridos(): List<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            // Before Android 12 the BLUETOOTH and BLUETOOTH_ADMIN permissions are granted at
            // install, so there is nothing to request at runtime.
            emptyList()
        }

    /**
     * This checks only the socket. It is false once desconectarInterno has cleared it.
     */
    val estaConectado: Boolean get() = socket?.isConnected == true

    /** Dirección MAC del dispositivo al que estamos conectados (null si no hay). */
    val macConectada: String?
        get() = if (estaConectado) dispositivoConectado?.address else null

    // ----------------------------------------------------------- Dispositivos

    /**
     * Devuelve los dispositivos emparejados que parecen impresoras térmicas
     * (nombre contiene: printer, pos, thermal, 58, 80 — case-insensitive).
     */
    suspend fun listarImpresorasEmparejadas(): List<DispositivoImpresora> =
        withContext(Dispatchers.IO) {
            dispositivosEmparejados()
                .filter { esImpresoraTermica(it.name) }
                .map { DispositivoImpresora(it.name ?: "Sin nombre", it.address) }
                .sortedBy { it.nombre.lowercase() }
        }

    /**
     * TODOS los dispositivos emparejados (para que el usuario escoja uno
     * aunque su nombre no coincida con los patrones).
     */
    suspend fun listarTodosEmparejados(): List<DispositivoImpresora> =
        withContext(Dispatchers.IO) {
            dispositivosEmparejados()
                .map { DispositivoImpresora(it.name ?: "Sin nombre", it.address) }
                .sortedBy { it.nombre.lowercase() }
        }

    private fun dispositivosEmparejados(): List<BluetoothDevice> {
        // Throws SecurityException before bondedDevices is read without permission. A missing
        // adapter gives an empty list.
        exigirPermisos()
        return adapter?.bondedDevices?.toList() ?: emptyList()
    }

    /** ¿El nombre del dispositivo parece una impresora térmica? (case-insensitive). */
    fun esImpresoraTermica(nombre: String?): Boolean {
        // Unnamed devices are never treated as printers. They still appear in
        // listarTodosEmparejados as "Sin nombre".
        if (nombre.isNullOrBlank()) return false
        val n = nombre.lowercase()
        // Patterns are substring matches on the lowercased name. For example, "MTP-58 Printer"
        // becomes "mtp-58 printer" and matches both "58" and "printer".
        return PATRONES_IMPRESORA.any { patron -> patron in n }
    }

    // --------------------------------------------------------------- Conexión

    /**
     * Conecta por SDP al dispositivo con la MAC indicada usando el UUID SPP.
     * Prueba varias estrategias: UUID SPP estándar → variante insegura → RFCOMM canal 1
     * por reflexión, en dos pasadas y cancelando el discovery previo.
     *
     * @throws SecurityException si falta el permiso requerido.
     * @throws IOException si no logra conectar tras todos los intentos.
     */
    suspend fun conectar(mac: String): Boolean = withContext(Dispatchers.IO) {
        exigirPermisos()
        val bt = adapter ?: throw IOException("Este teléfono no tiene Bluetooth")
        if (!bt.isEnabled) throw IOException("El Bluetooth del teléfono está apagado")

        // Any earlier connection is dropped first, even if the new connection then fails.
        desconectarInterno()

        // Cancelar el descubrimiento previo antes de conectar.
        runCatching { if (bt.isDiscovering) bt.cancelDiscovery() }

        // This call is outside the retry loop, so an invalid MAC fails at once instead of being
        // retried.
        val device = bt.getRemoteDevice(mac)
        val estrategias = listOf<() -> BluetoothSocket?>(
            { device.createRfcommSocketToServiceRecord(SPP_UUID) },
            { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
            {
                // Looked up by reflection and called with channel 1, so this strategy opens RFCOMM
                // channel 1 instead of resolving SPP_UUID through SDP.
                @Suppress("PrivateApi")
                (device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                    .invoke(device, 1) as BluetoothSocket)
            },
        )
        var ultimoError: Exception? = null
        repeat(2) { intento ->          // 2 pasadas completas con pausa corta entre ellas
            for (crear in estrategias) {
                // runCatching catches any Throwable from a strategy, and a null socket also skips
                // to the next strategy. Only Exceptions are kept as ultimoError, so an Error
                // leaves the previous cause in place.
                val s = runCatching { crear() }.getOrElse { e ->
                    ultimoError = e as? Exception
                    null
                } ?: continue
                try {
                    // connect() blocks until it connects or throws. The fields are set only on
                    // success, so a failed attempt never becomes the current connection.
                    s.connect()
                    socket = s
                    outputStream = s.outputStream
                    dispositivoConectado = device
                    return@withContext true
                } catch (e: IOException) {
                    // The failed socket is closed before the next strategy creates another one.
                    runCatching { s.close() }
                    ultimoError = e
                }
            }
            // The 600 ms pause runs only after the first pass, so a failed call makes at most six
            // connect attempts with one pause. Thread.sleep blocks the IO thread for that time.
            if (intento == 0) Thread.sleep(600)
        }
        socket = null
        outputStream = null
        dispositivoConectado = null
        throw IOException(
            "No conecta con la impresora. Revise que esté encendida, cerca y emparejada " +
                "(y que otro teléfono no la tenga conectada).",
            ultimoError,
        )
    }

    /** Envía un arreglo de bytes ESC/POS por la conexión abierta. */
    suspend fun enviar(bytes: ByteArray) = withContext(Dispatchers.IO) {
        val out = outputStream ?: throw IllegalStateException("No hay impresora conectada")
        try {
            out.write(bytes)
            out.flush()
        } catch (e: IOException) {
            // After a write failure the stream and socket are released. The next enviar then
            // throws IllegalStateException instead of writing to a broken stream.
            desconectarInterno()
            throw IOException("Error al enviar datos a la impresora: ${e.message}", e)
        }
    }

    /** Conveniencia: construye y envía un [EscPosBuilder]. */
    suspend fun enviar(builder: EscPosBuilder) = enviar(builder.build())

    /** Cierra la conexión (no-op si no hay una abierta). */
    suspend fun desconectar() = withContext(Dispatchers.IO) { desconectarInterno() }

    private fun desconectarInterno() {
        // The stream is closed before its socket. Each close is wrapped so that a failing close
        // still lets the fields be cleared.
        runCatching { outputStream?.close() }
        runCatching { socket?.close() }
        outputStream = null
        socket = null
        dispositivoConectado = null
    }

    // ---------------------------------------------------------------- Interno

    private fun exigirPermisos() {
        if (!tienePermisos()) {
            throw SecurityException(
                "Faltan permisos Bluetooth. Solicita BLUETOOTH_CONNECT/BLUETOOTH_SCAN " +
                    "en Android 12+ antes de usar la impresora.",
            )
        }
    }
}
