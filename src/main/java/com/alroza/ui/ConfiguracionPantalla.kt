package com.alroza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ConfiguracionPantalla(vm: AppVM, m: Modifier) {
    // Without a configuration code there is nothing to show: go back.
    val codigo = codigoConfig ?: run { LaunchedEffect(Unit) { vm.atras() }; return }
    val sesion by vm.repo.sesion.collectAsState()
    // A null session counts as not the owner.
    val esDueno = sesion?.esDueno == true

    var tab by remember { mutableStateOf(0) }
    // Only the owner sees the user and code tabs.
    val tabs = buildList {
        add("Parqueo"); add("Tarifas"); add("Abonados")
        if (esDueno) { add("Usuarios"); add("Código") }
    }
    Column(m.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Clearing codigoConfig before going back means the screen cannot reopen without a new
        // code; the guard above then sends it back.
        Barra("Configuración", vm.repo.parqueoActual()?.nombre, { codigoConfig = null; vm.atras() })
        ScrollableTabRow(selectedTabIndex = tab, edgePadding = 8.dp) {
            tabs.forEachIndexed { i, t ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(t) })
            }
        }
        // Weight 1 gives the tab content all height left below the bar and tabs.
        Column(Modifier.weight(1f)) {
            // Dispatch goes by tab label, so each label here must match its string in the list
            // built above exactly, or that tab shows nothing.
            when (tabs[tab]) {
                "Parqueo" -> DatosParqueo(vm, codigo)
                "Tarifas" -> Tarifas(vm, codigo)
                "Abonados" -> Abonados(vm, codigo)
                "Usuarios" -> Usuarios(vm, codigo)
                "Código" -> CambiarCodigo(vm, codigo)
            }
        }
    }
}
