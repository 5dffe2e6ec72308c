package com.alroza.ui

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

// State readers used by the tariff dialog.
private fun tarifaValue71(state: MutableState<String>): String = state.value

internal fun tarifaValue74(state: MutableState<String>): String = state.value

internal fun tarifaValue77(state: MutableState<String>): String = state.value

private fun tarifaValue80(state: MutableState<String>): String = state.value

private fun tarifaValue83(state: MutableState<String>): String = state.value

private fun tarifaValue86(state: MutableState<String>): String = state.value

private fun tarifaValue89(state: MutableState<String>): String = state.value

/**
 * Stateless field: the caller holds the text and gets every edit back through function, already
 * filtered, so its state never holds characters this field rejects.
 */
@Composable
private fun Num(
    s: String,
    function: (String) -> Unit,
    etiqueta: String,
    permitirDecimal: Boolean = true,
) {
    // The keyboard type is only a hint; pasted text still arrives, so the filter below enforces
    // the rule.
    val keyboardOptions = KeyboardOptions(
        keyboardType = if (permitirDecimal) KeyboardType.Decimal else KeyboardType.Number
    )
    // Filtering runs before take, so pasting "1,234,567,890" yields "123456789".
    OutlinedTextField(
        value = s,
        onValueChange = { raw ->
            // Keep only digits (and '.' when decimals are allowed), at most 9 characters.
            function(raw.filter { c -> Character.isDigit(c) || (permitirDecimal && c == '.') }.take(9))
        },
        label = { Text(etiqueta) },
        keyboardOptions = keyboardOptions,
        singleLine = true,
    )
}
