package com.alroza.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alroza.logic.Tarifa
import org.json.JSONObject

@Composable private fun Tarifas(vm: AppVM, s: String) {
    val tarifas by vm.repo.tarifas.collectAsState()
    // Without a current parqueo, amounts show with "RD$".
    val moneda = vm.repo.parqueoActual()?.moneda ?: "RD$"
    var editar by remember { mutableStateOf<Tarifa?>(null) }
    var nueva by remember { mutableStateOf(false) }
    LazyColumn(Modifier.padding(horizontal = 16.dp), content = {
        val list = tarifas
        items(list.size, key = { list[it].id }) { i ->
            val t = list[i]
            Card(
                Modifier.fillMaxWidth().padding(bottom = 6.dp).clickable { editar = t },
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (t.activo) MaterialTheme.colorScheme.surface
                                     else MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                Column(Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (t.defecto) Text("★ ", color = Amber500)
                        if (!t.activo) Text("(inactiva) ", fontSize = 11.sp)
                        Text(t.nombre, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    }
                    Text(FormatoDinero.pesos(t.precio, moneda), fontSize = 12.sp)
                    // The rule is read back from the JSON form; only "GRATIS" hides the grace and
                    // fraction text.
                    val regla = Tarifa.aJson(t).getString("regla")
                    if (regla == "GRATIS") Text("Gratis.") else Text("Gracia ${t.graciaMin} min; cada ${t.fraccionMin} min se cobra la fracción.")
                }
            }
        }
        item { Spacer(Modifier.height(8.dp)); Button(onClick = { nueva = true }, modifier = Modifier.fillMaxWidth()) { Text("+ Nueva tarifa") } }
    })
    if (nueva || editar != null) {
        val tipos = vm.repo.parqueoActual()?.tipos ?: emptyList()
        // A null t means the dialog creates a new tarifa.
        val t = editar
        val ocultar = remember { { nueva = false; editar = null } }
        // Keyed on vm and s so a changed s builds a fresh callback.
        val guardar = remember(vm, s) { { j: JSONObject ->
            vm.ejecutar {
                // The dialog is closed only after the repository call returns, so a thrown error
                // leaves it open and its message is what reaches ejecutar.
                runCatching {
                    if (j.optString("accion") == "borrar") vm.repo.borrarTarifa(s, j.optString("id"))
                    else vm.repo.yo()?.let { vm.repo.guardarTarifa(s, it, j) }
                    nueva = false; editar = null
                }.getOrElse { it.message }
            }
        }}
        TarifaDialogo(tipos, t, ocultar, guardar)
    }
}
