/*
 * Hosts the Compose UI for the app. The activity gets an AppVM scoped to itself and renders App
 * inside a light Material theme. It also starts the view model's loop in onStart and stops it in
 * onStop. App observes vm.pantalla to choose one screen composable. It shows vm.aviso messages as
 * snackbars, and sends the back button to vm.atras except on root screens.
 */
package com.alroza.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.collectAsState

class MainActivity : ComponentActivity() {

    /**
     * viewModels() ties the view model to this activity, so it and its state survive configuration
     * changes such as rotation.
     */
    private val vm: AppVM by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MaterialTheme(colorScheme = colores) {
                App(vm)
            }
        }
    }

    // El bucle del ViewModel corre entre onStart y onStop.
    override fun onStart() { super.onStart(); vm.iniciarBucle() }
    override fun onStop() { super.onStop(); vm.detenerBucle() }
}

/**
 * These public colours are shared with the screen composables and used in the colour scheme below.
 */
val Azul = Color(0xFF0B3D91)
val AzulClaro = Color(0xFF1E6FE0)
val Ambar = Color(0xFFFFB300)
val Verde = Color(0xFF1B9E4B)
val Rojo = Color(0xFFD32F2F)

private val colores = lightColorScheme(
  primary = Azul, onPrimary = Color.White, primaryContainer = Color(0xFFDCE7FB), onPrimaryContainer = Azul,
  secondary = Ambar, onSecondary = Color(0xFF1A1A1A),
  tertiary = Verde,
  background = Color(0xFFF4F6FA), surface = Color.White,
  error = Rojo
)

@Composable
fun App(vm: AppVM) {
  val pantalla by vm.pantalla.collectAsState()
  val aviso by vm.aviso.collectAsState()
  val snack = remember { SnackbarHostState() }

  // Muestra los avisos como Snackbar
  LaunchedEffect(aviso) {
    // showSnackbar suspends until the message is dismissed, and aviso is cleared afterwards.
    // Clearing it means the same text can be shown again later. Because the effect is keyed on
    // aviso, a new message cancels the one on screen.
    aviso?.let { snack.showSnackbar(it); vm.aviso.value = null }
  }

  // Botón atrás del teléfono → vuelve un paso. En las pantallas raíz no se intercepta.
  val enPantallaRaiz =
    pantalla == Pantalla.Login || pantalla == Pantalla.Parqueo || pantalla == Pantalla.MisParqueos
  // On root screens the handler is disabled, so the system back action applies, which normally
  // closes the activity.
  BackHandler(enabled = !enPantallaRaiz) { vm.atras() }

  Scaffold(snackbarHost = { SnackbarHost(snack) }) { pad ->
    val m = Modifier.padding(pad)
    // Binding the value to p allows a smart cast, so Cobro and Detalle can read estanciaId.
    when (val p = pantalla) {
      Pantalla.Login -> LoginPantalla(vm, m)
      Pantalla.MisParqueos -> MisParqueosPantalla(vm, m)
      Pantalla.Parqueo -> ParqueoPantalla(vm, m)
      is Pantalla.Cobro -> CobroPantalla(vm, p.estanciaId, m)
      is Pantalla.Detalle -> DetallePantalla(vm, p.estanciaId, m)
      Pantalla.Configuracion -> ConfiguracionPantalla(vm, m)
      Pantalla.Impresora -> ImpresoraPantalla(vm, m)
    }
  }
}
