/*
 * Starts the app by setting the composable App as this activity's content.
 */
package pt.ib.ibdocs

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); setContent { App() }
    }
}
