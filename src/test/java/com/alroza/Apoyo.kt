package com.alroza

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.alroza.printer.BluetoothPrinterManager
import com.alroza.ui.AppVM
import com.alroza.ui.MainActivity
import java.io.ByteArrayOutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.supabase.ServidorSupabase

/**
 * Shared by the tests: the stand-in backend with its seed, started on 127.0.0.1:54321. Also drops the static
 * AndroidViewModelFactory, which keeps the first test's Application (its prefs and database) for every later
 * MainActivity in the same JVM.
 */
fun servidorLimpio() { ServidorSupabase.reiniciarDatos(); ServidorSupabase.iniciar()
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null) }

/** Waits (running the main looper) until [texto] shows, in the activity or in a dialog. */
fun ComposeTestRule.esperar(texto: String, substring: Boolean = false, ms: Long = 15_000) =
    waitUntil(ms) { onAllNodesWithText(texto, substring).fetchSemanticsNodes().isNotEmpty() }

/** Signs in through the Login screen and waits for [destino] to show. */
fun ComposeTestRule.entrar(usuario: String, clave: String, destino: String) {
    onNodeWithText("Usuario").performTextInput(usuario)
    onNodeWithText("Contraseña").performTextInput(clave)
    onNodeWithText("Entrar").performClick()
    esperar(destino)
}

/** The AppVM the activity holds (same ViewModelStore, same key). */
val AndroidComposeTestRule<*, MainActivity>.vm get() = ViewModelProvider(activity)[AppVM::class.java]

/** Bluetooth on, its permissions granted, and [nombres] paired (MAC 00:11:22:33:44:0i): the devices. */
fun emparejar(vararg nombres: String): List<BluetoothDevice> {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    val a = app.getSystemService(BluetoothManager::class.java)!!.adapter
    shadowOf(a).setEnabled(true)
    return nombres.mapIndexed { i, n -> a.getRemoteDevice("00:11:22:33:44:0$i").also { shadowOf(it).setName(n) } }
        .also { shadowOf(a).setBondedDevices(it.toSet()) }
}

/** Reads what the app wrote so far to the SPP socket of [d] (Robolectric hands out one socket to all). */
fun lectorImpresora(d: BluetoothDevice): () -> String {
    val sink = shadowOf(d.createRfcommSocketToServiceRecord(BluetoothPrinterManager.SPP_UUID)).outputStreamSink
    val b = ByteArrayOutputStream()
    return { while (sink.available() > 0) b.write(sink.read()); b.toString("ISO-8859-1") }
}

/** Waits (running the main looper) until [texto] is printed on [papel], draining it: the socket's pipe holds 1 KB. */
fun ComposeTestRule.esperarImpreso(papel: () -> String, texto: String): String {
    waitUntil(15_000) { waitForIdle(); texto in papel() }
    return papel()
}

/** Clicks [texto] once the last snackbar (4 s, over the bottom) has gone, scrolled into view; in the lazy list (once loaded) if [lista]. */
fun ComposeTestRule.pulsar(texto: String, lista: Boolean = false) {
    mainClock.advanceTimeBy(5_000)
    if (lista) waitUntil(5_000) { runCatching { onNode(hasScrollToIndexAction()).performScrollToNode(hasText(texto)) }.isSuccess }
    else onNodeWithText(texto).performScrollTo()
    onNodeWithText(texto).performClick()
}

/** The cajero signed in and synced, with a paired printer chosen: what is printed on it. */
fun AndroidComposeTestRule<*, MainActivity>.cajeroConImpresora(): () -> String {
    val pos = emparejar("POS-58 Printer")[0]
    val papel = lectorImpresora(pos)
    entrar("cajero", "cajero123", "Registrar entrada")
    vm.repo.impresoraMac = pos.address
    onNodeWithText("Sincronizar").performClick()
    esperar("Sincronizado")
    return papel
}
