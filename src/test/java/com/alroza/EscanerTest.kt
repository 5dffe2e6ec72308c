/*
 * Opens the plate scanner from the Escanear placa icon and answers the camera permission request
 * with a denial through Robolectric, then checks that the scanner closes. It then opens the
 * scanner from the Salida / Cobrar dialog and closes it with back. While the scanner waits for
 * permission it shows aviso, so cerrado waits for that text to go.
 */
package com.alroza

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.alroza.ui.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The plate scanner opens from the entry and from the exit dialog, asks for the camera, closes without a plate. */
@RunWith(RobolectricTestRunner::class)
class EscanerTest {
    init { servidorLimpio() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val aviso = "Se necesita permiso de cámara"
    /**
     * Waits for the permission notice to disappear, which happens when the scanner closes.
     */
    private fun cerrado() = rule.waitUntil(5_000) { rule.onAllNodesWithText(aviso).fetchSemanticsNodes().isEmpty() }

    @Test fun abreSinPermisoYCierraSinPlaca() {
        rule.entrar("cajero", "cajero123", "Registrar entrada")
        rule.onNodeWithContentDescription("Escanear placa").performClick()
        rule.esperar(aviso)
        // The system's permission screen answers: denied. The scanner closes.
        val pedido = shadowOf(rule.activity).nextStartedActivityForResult.intent
        // The permission request intent carries the requested names under this key. The reply
        // sends the same names back with one result per name.
        val nombres = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), pedido.getStringArrayExtra(nombres))
        // Delivers the reply as if the system's permission activity had finished, on the UI thread
        // where the activity expects results.
        rule.runOnUiThread {
            shadowOf(rule.activity).receiveResult(pedido, Activity.RESULT_OK, Intent().putExtra(nombres, pedido.getStringArrayExtra(nombres))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_DENIED)))
        }
        cerrado()
        rule.onNodeWithText("Salida / Cobrar").performClick()
        // The dialog's clickable node that has no text at all, since every text contains the empty
        // string. Clicking it opens the scanner.
        rule.onNode(hasClickAction() and hasAnyAncestor(isDialog()) and !hasText("", substring = true)).performClick()
        rule.esperar(aviso)
        // The scanner is a Dialog window, and pressing back on it closes it with no plate.
        rule.runOnUiThread { ShadowDialog.getLatestDialog().onBackPressed() }
        cerrado()
        // No plate came back, so the field stays empty and Buscar stays disabled.
        rule.onNodeWithText("Buscar").assertIsNotEnabled()
    }
}
