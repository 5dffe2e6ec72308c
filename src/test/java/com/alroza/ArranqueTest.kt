/*
 * Checks the first screen under Robolectric: with the server data reset and no session,
 * MainActivity must show the Login fields. It also prints the UI tree and the seeded accounts to
 * the test output.
 */
package com.alroza

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.alroza.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.supabase.ServidorSupabase

/** The start: the stand-in backend and MainActivity under Robolectric; with no session, Login shows. */
@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
    /**
     * The init block runs before the rule property below is built, so the data is reset before the
     * activity starts.
     */
    init { servidorLimpio() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun sinSesionMuestraLogin() {
        rule.onNodeWithText("Entrar").assertIsDisplayed()
        rule.onNodeWithText("Usuario").assertIsDisplayed()
        println(rule.onRoot().printToString())
        // Prints each seeded account's user, key and role, read from ServidorSupabase.datos.
        val u = ServidorSupabase.datos.getJSONArray("usuarios")
        for (i in 0 until u.length()) u.getJSONObject(i).let { println("Cuenta: ${it.getString("usuario")} / ${it.getString("clave")} (${it.getString("rol")})") }
    }
}
