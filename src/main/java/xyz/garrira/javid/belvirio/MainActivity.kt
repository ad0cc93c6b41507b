/*
 * Single activity that enables edge-to-edge drawing before super.onCreate, then sets the shared
 * App composable as its content.
 */
package xyz.garrira.javid.belvirio

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContent {
            App()
        }
    }
}
