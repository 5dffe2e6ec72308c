package com.alroza.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.alroza.printer.DispositivoImpresora
import kotlin.collections.emptyList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ImpresoraPantalla(vm: AppVM, m: Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var devices by remember { mutableStateOf<List<DispositivoImpresora>>(emptyList()) }
    // Read from the repo once when the screen is first composed. Later changes go to both this
    // state and the repo.
    var printerMac by remember { mutableStateOf(vm.repo.impresoraMac) }
    var paper80 by remember { mutableStateOf(vm.repo.papel80) }
    var hasPermission by remember { mutableStateOf(vm.impresora.tienePermisos()) }
    // Re-checks every required permission instead of reading `results`, so permissions granted
    // earlier also count.
    val permLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            hasPermission = vm.impresora.permisosRequeridos().all {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }
        }
    var status by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Estado real de la conexión.
    var connectedMac by remember { mutableStateOf<String?>(vm.impresora.dispositivoConectado?.address) }

    // The paired-device query runs on the IO dispatcher, off the main thread.
    suspend fun cargar(vm: AppVM): List<DispositivoImpresora> = withContext(Dispatchers.IO) {
        vm.impresora.dispositivosEmparejados()
    }

    // Keyed on hasPermission, so the paired list loads as soon as permission turns true, including
    // right after the dialog.
    LaunchedEffect(hasPermission) { if (hasPermission) devices = cargar(vm) }

    Column(m.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Barra("Impresora", "Se guarda solo en este teléfono", onAtras = { vm.atras() })
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
            if (!hasPermission) {
                Text("AlroZa necesita permiso de Bluetooth para imprimir.")
                Button(onClick = {
                    permLauncher.launch(vm.impresora.permisosRequeridos().toTypedArray())
                }) { Text("Permitir Bluetooth") }
                // Nothing below is drawn until permission is granted, so the device list and
                // buttons never run without it.
                return@Column
            }

            // Shows "Conectada" only when the live link is to the chosen device. Picking another
            // device while still linked to the old one reads as "sin conectar" until Conectar is
            // pressed.
            val isConnected = connectedMac != null && connectedMac == printerMac

            // Estado real: "Conectada" SOLO si la conexión viva apunta a la elegida.
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color(if (isConnected) 0xFFE8F5E9 else 0xFFFFF3E0)),
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(
                        when {
                            // A missing saved name shows as an empty string here.
                            isConnected -> "✔ Conectada: ${vm.repo.impresoraNombre ?: ""}"
                            printerMac == null -> "Ninguna impresora elegida"
                            else -> "Elegida: ${vm.repo.impresoraNombre ?: printerMac} · sin conectar"
                        },
                        fontWeight = FontWeight.Bold,
                    )
                    if (status.isNotBlank()) Text(status, fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(10.dp))
            // Enabled only while printerMac is non-null and nothing is running. printerMac is only
            // ever set to a device's mac here, never back to null, so the !! in the handler relies
            // on this guard.
            Button(
                enabled = printerMac != null && !busy,
                onClick = {
                    busy = true
                    scope.launch {
                        withContext(Dispatchers.IO) {
                            // The value of this block is what onSuccess and onFailure inspect, so
                            // conectar must return a Result rather than throw to reach onFailure.
                            vm.impresora.conectar(printerMac!!)
                        }.onSuccess {
                            connectedMac = printerMac
                            status = "Conectada a ${printerMac!!}"
                            vm.toast("Impresora lista ✔")
                        }.onFailure {
                            connectedMac = null
                            status = it.message ?: "No se pudo conectar"
                        }
                        // Cleared after either outcome so the buttons come back. A second tap
                        // cannot start overlapping Bluetooth work meanwhile.
                        busy = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Conectar") }
            OutlinedButton(
                enabled = printerMac != null && !busy,
                onClick = {
                    busy = true
                    scope.launch {
                        // Closes any open link first, so conectar always opens a fresh link to the
                        // chosen device. The link is closed again after the feed.
                        withContext(Dispatchers.IO) {
                            vm.impresora.desconectar()
                            vm.impresora.conectar(printerMac!!)
                            vm.impresora.feed(4)
                            vm.impresora.desconectar()
                        }.onSuccess {
                            connectedMac = printerMac
                            status = "Hoja de prueba enviada (y cerrada)"
                            vm.toast("Hoja de prueba enviada ✔")
                        }.onFailure {
                            connectedMac = null
                            status = it.message ?: "Error de prueba"
                        }
                        busy = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Imprimir hoja de prueba") }

            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Papel", modifier = Modifier.weight(1f))
                FilterChip(
                    selected = !paper80,
                    onClick = { paper80 = false; vm.repo.guardarImpresora(vm.repo.impresoraMac, vm.repo.impresoraNombre, false) },
                    label = { Text("58 mm") },
                )
                Spacer(Modifier.padding(4.dp))
                FilterChip(
                    selected = paper80,
                    onClick = { paper80 = true; vm.repo.guardarImpresora(vm.repo.impresoraMac, vm.repo.impresoraNombre, true) },
                    label = { Text("80 mm") },
                )
            }

            Spacer(Modifier.height(12.dp))
            Text("Elija la impresora (las que parecen impresoras salen primero):",
                color = Color.Gray, fontSize = 13.sp)
            if (devices.isEmpty()) {
                Text("No hay dispositivos emparejados. Toque «Emparejar en Bluetooth» " +
                        "(la clave suele ser 0000 o 1234).", color = rojo)
            }
            devices.forEach { d ->
                Row(
                    Modifier.fillMaxWidth()
                        .clickable {
                            printerMac = d.mac
                            // Keeps the saved paper size and replaces only the device.
                            vm.repo.guardarImpresora(d.mac, d.nombre, vm.repo.papel80)
                            vm.vibrar()
                            status = "Elegida ${d.nombre} — toque Conectar para probarla"
                        }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(d.nombre, fontWeight = FontWeight.Bold)
                        Text(d.mac, color = Color.Gray, fontSize = 12.sp)
                    }
                    // The tick marks the chosen device, not a connected one.
                    if (printerMac == d.mac) Icon(Icons.Default.CheckCircle, null, tint = verde)
                }
                HorizontalDivider()
            }
            Row(verticalAlignment = Alignment.Top) {
                TextButton(onClick = {
                    context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                }) { Text("Emparejar en Bluetooth") }
                TextButton(onClick = {
                    scope.launch {
                        // Reloads the paired list, for example after pairing in system settings.
                        devices = cargar(vm)
                    }
                }) { Text("Refrescar") }
            }
        }
    }
}
