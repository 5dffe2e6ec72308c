package com.alroza

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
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
