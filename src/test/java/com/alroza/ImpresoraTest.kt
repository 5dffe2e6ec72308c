package com.alroza

import android.os.Looper
import android.widget.Toast
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.alroza.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast

/**
 * The rule resumes composition scopes on the thread that ends their Dispatchers.IO work (a device resumes
 * them on main), and Toast wants a Looper on its thread: there it takes the main one.
 */
@Implements(Toast::class)
class ToastDesdeIO : ShadowToast() {
    @Implementation protected fun getLooper(l: Looper?): Looper = l ?: Looper.myLooper() ?: Looper.getMainLooper()
}

/** Bluetooth permission, paired list (printers first), choice and paper kept, connect, test page. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ToastDesdeIO::class])
class ImpresoraTest {
    init { servidorLimpio() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun arriba(texto: String) = rule.onNodeWithText(texto).getUnclippedBoundsInRoot().top

    @Test fun eligePruebaYConecta() {
        rule.entrar("cajero", "cajero123", "Registrar entrada")
        rule.onNodeWithText("Impresora").performClick()
        rule.esperar("AlroZa necesita permiso de Bluetooth para imprimir.")
        val pos = emparejar("Auriculares", "POS-58 Printer")[1]
        rule.onNodeWithText("Permitir Bluetooth").performClick()
        rule.esperar("POS-58 Printer")
        assertTrue(arriba("POS-58 Printer") < arriba("Auriculares"))
        rule.onNodeWithText("80 mm").performClick()
        rule.onNodeWithText("POS-58 Printer").performClick()
        assertEquals(pos.address, rule.vm.repo.impresoraMac)
        assertTrue(rule.vm.repo.papel80)
        rule.onNodeWithText("Conectar").performClick()
        rule.esperar("Conectada a ${pos.address}")
        rule.onNodeWithText("✔ Conectada: POS-58 Printer").assertExists()
        ShadowBluetoothDevice.reset() // a device opens a new socket per connection; Robolectric keeps one, closed next
        val papel = lectorImpresora(pos)
        rule.waitUntil { rule.onAllNodes(hasText("Imprimir hoja de prueba") and isEnabled()).fetchSemanticsNodes().isNotEmpty() } // busy clears after the status
        rule.onNodeWithText("Imprimir hoja de prueba").performClick()
        rule.esperar("Hoja de prueba enviada (y cerrada)")
        assertTrue("Prueba de impresion OK" in papel() && "-".repeat(48) in papel())
    }
}
