package com.alroza.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {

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
    /**
     * Stopping here keeps the loop from running while the activity is not visible. The ViewModel
     * survives rotation, so the loop restarts in onStart.
     */
    override fun onStop() { super.onStop(); vm.detenerBucle() }
}
