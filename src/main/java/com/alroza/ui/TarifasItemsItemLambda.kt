/*
 * Renders the tariff at a given index as a full-width card with 4 dp vertical padding. Tapping the
 * card runs the action that tarifaEditar builds from that tariff and the shared editarEstado. The
 * card body comes from tarifaContenido, which is given the item and the currency text.
 */
package com.alroza.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.alroza.logic.Tarifa

internal class TarifasItemsItemLambda(
    private val items: List<Tarifa>,
    private val editarEstado: MutableState<Tarifa?>,
    private val moneda: String
) {
    @Composable
    operator fun invoke(index: Int) {
        // The index must lie within items, or items[index] throws.
        val item = items[index]
        val modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
        // La acción de edición se conserva mientras no cambie la tarifa
        val onClick = remember(item) { tarifaEditar(item, editarEstado) }
        Card(
            modifier = modifier.clickable(onClick = onClick),
            content = tarifaContenido(item, moneda)
        )
    }
}
