package pt.ib.ibdocs

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import pt.ib.ibdocs.ui.theme.IBDocsTheme

/**
 * Compose root: the screen that AppViewModel names, inside the app's theme.
 */
@Composable
fun App() {
    val vm: AppViewModel = viewModel()
    IBDocsTheme {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            when (vm.screen) {
                AppScreen.LOGIN -> LoginScreen(vm)
                AppScreen.CONFIGURATION -> ConfigurationScreen(vm)
                AppScreen.SIMPLE_SCAN -> SimpleScanScreen(vm)
                AppScreen.MAIN -> vm.session?.let { session ->
                    MainAuthenticatedScreen(
                        vm.licenseNif,
                        session,
                        onLogout = { vm.logout() },
                        onSessionExpired = { vm.logout(it) }
                    )
                }
            }
        }
    }
}
