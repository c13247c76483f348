/*
 * Hosts the app in one activity. The base context is passed through LanguageManager.wrap before
 * anything else. The Compose tree then collects settings from the SettingsViewModel, applies them
 * through ScanToolTheme and passes the same view model to ScanToolApp.
 */
package cz.prideria.scantool

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import cz.prideria.scantool.data.settings.LanguageManager
import cz.prideria.scantool.data.settings.SettingsViewModel
import cz.prideria.scantool.navigation.ScanToolApp
import cz.prideria.scantool.ui.theme.ScanToolTheme

class MainActivity : ComponentActivity() {

    private val settingsViewModel: SettingsViewModel by viewModels()

    /**
     * This runs before onCreate, so the activity reads its resources from the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val settings by settingsViewModel.settings.collectAsState()
            ScanToolTheme(settings = settings) {
                ScanToolApp(settingsViewModel = settingsViewModel)
            }
        }
    }
}
