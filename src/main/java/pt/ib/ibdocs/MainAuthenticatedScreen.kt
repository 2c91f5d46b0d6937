/*
 * Builds the signed-in main screen from a per-session MainViewModel. The view model's UI state and
 * pending count drive a top bar with the user name, a connection badge and a manual sync button,
 * and its one-off events go to a snackbar collector that can also report session expiry.
 * Foreground monitoring in the view model is started and stopped with the hosting activity's
 * lifecycle. A bottom bar switches between scan, search and reports tabs, and each tab's saveable
 * state is kept under its own key so it survives switching.
 */
package pt.ib.ibdocs

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import pt.ib.ibdocs.ui.theme.StatusErrorContainer
import pt.ib.ibdocs.ui.theme.StatusErrorContent
import pt.ib.ibdocs.ui.theme.StatusSuccessContainer
import pt.ib.ibdocs.ui.theme.StatusSuccessContent

@Composable
fun MainAuthenticatedScreen(licenseNif: String, session: UserSession, onLogout: () -> Unit, onSessionExpired: (String) -> Unit) {
    val context = LocalContext.current
    val application = context.applicationContext as Application
    // The key combines the user code and the token's hash, so a new login with a different token
    // gets its own view model instead of reusing the previous session's instance from the same
    // store.
    val sessionKey = "main_${session.userCode}_${session.token.hashCode()}"
    // With a key, viewModel returns any existing instance for that key, and the factory lambda
    // runs only when none exists yet.
    val vm: MainViewModel = viewModel(
        key = sessionKey,
        factory = IBDocsViewModelFactory { MainViewModel(application, session) }
    )
    val state by vm.uiState.collectAsState()
    val pending by vm.pendingCount.collectAsState()
    // Saved through rememberSaveable, so the selected tab survives configuration changes and state
    // restoration.
    var tab by rememberSaveable { mutableStateOf(MainTab.SCAN) }
    // Holds each tab's saveable UI state under the tab's name (see the provider below), so leaving
    // a tab and coming back restores it.
    val tabStateHolder = rememberSaveableStateHolder()
    val snackbar = remember { SnackbarHostState() }
    // Tone is kept in its own state object so the collector can set it before showing a message
    // and the snackbar host reads it when it renders.
    val snackbarToneState = remember { mutableStateOf(MessageTone.DEFAULT) }
    val snackbarTone by snackbarToneState
    val isOnline = state.connection == ConnectionState.ONLINE

    // Reports need a connection; fall back to scanning when it is lost.
    LaunchedEffect(isOnline) {
        // Runs on the first composition and on every change of isOnline, so a restored REPORTS tab
        // is also left when the screen starts offline.
        if (!isOnline && tab == MainTab.REPORTS) tab = MainTab.SCAN
    }

    // Keyed on context so the wrapper chain is walked again only when the context changes; null
    // when no ComponentActivity is found.
    val activity = remember(context) { context.findComponentActivity() }
    DisposableEffect(activity) {
        val lifecycle = activity?.lifecycle
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> vm.startForegroundMonitoring()
                Lifecycle.Event.ON_STOP -> vm.stopForegroundMonitoring()
                else -> Unit
            }
        }
        // With a null lifecycle no observer is added and the check below is false, so monitoring
        // is never started.
        lifecycle?.addObserver(observer)
        // Covers composition while the activity is already started, by starting monitoring
        // directly.
        if (lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
            vm.startForegroundMonitoring()
        }
        // Runs when the activity changes or the screen leaves composition, for example on logout,
        // and always stops monitoring.
        onDispose {
            lifecycle?.removeObserver(observer)
            vm.stopForegroundMonitoring()
        }
    }

    // Keyed on the view model, so collection restarts only for a new session's instance and is
    // cancelled when the screen leaves composition.
    LaunchedEffect(vm) {
        vm.events.collect(MainAuthenticatedSnackbarCollector(snackbar, onSessionExpired, snackbarToneState))
    }

    Scaffold(
        topBar = {
            Surface(shadowElevation = 3.dp) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column {
                        Text("IBDocs", fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge)
                        Text(session.username.ifBlank { session.userCode }, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Spacer(Modifier.weight(1f))
                    ConnectionBadge(state.connection)
                    Spacer(Modifier.width(4.dp))
                    // Disabled while a sync is running or when the session itself is marked
                    // offline, independent of the live connection state.
                    IconButton(onClick = ManualSyncAction(vm), enabled = !state.syncing && !session.offline) {
                        // The badge appears only for a positive count, e.g. 3 pending items show
                        // "3" and zero shows nothing.
                        BadgedBox(badge = { if (pending > 0) Badge { Text(pending.toString()) } }) {
                            // While syncing, a small spinner replaces the sync icon inside the
                            // same badged box.
                            if (state.syncing) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                            else Icon(Icons.Default.CloudSync, "Sincronizar")
                        }
                    }
                }
            }
        },
        bottomBar = {
            Surface(shadowElevation = 3.dp) {
                Column(Modifier.fillMaxWidth().navigationBarsPadding(), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Zero insets because the enclosing Column already applies
                    // navigationBarsPadding, which avoids padding for the navigation bar twice.
                    NavigationBar(windowInsets = WindowInsets(0, 0, 0, 0)) {
                        NavigationBarItem(selected = tab == MainTab.SCAN, onClick = { tab = MainTab.SCAN }, icon = { Icon(Icons.Default.DocumentScanner, null) }, label = { Text("Digitalizar") })
                        NavigationBarItem(selected = tab == MainTab.SEARCH, onClick = { tab = MainTab.SEARCH }, icon = { Icon(Icons.Default.Search, null) }, label = { Text("Pesquisar") })
                        // The click guard repeats the enabled flag, so the reports tab cannot be
                        // selected while offline.
                        NavigationBarItem(selected = tab == MainTab.REPORTS, onClick = { if (isOnline) tab = MainTab.REPORTS }, enabled = isOnline, icon = { Icon(Icons.Default.BarChart, null) }, label = { Text("Relat\u00f3rios") })
                        // Never shown as selected; logout is an action rather than a tab.
                        NavigationBarItem(selected = false, onClick = onLogout, icon = { Icon(Icons.AutoMirrored.Filled.Logout, null) }, label = { Text("Sair") })
                    }
                    Box(Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 5.dp)) {
                        AppFooter()
                    }
                }
            }
        },
        snackbarHost = {
            SnackbarHost(snackbar) { data ->
                val colors = when (snackbarTone) {
                    // Error and success tones use the app's status colours; any other tone falls
                    // back to the theme's inverse surface pair.
                    MessageTone.ERROR -> StatusErrorContainer to StatusErrorContent
                    MessageTone.SUCCESS -> StatusSuccessContainer to StatusSuccessContent
                    else -> MaterialTheme.colorScheme.inverseSurface to MaterialTheme.colorScheme.inverseOnSurface
                }
                // Action and dismiss colours reuse the content colour so they stay readable on
                // each tone's container.
                Snackbar(data, containerColor = colors.first, contentColor = colors.second, actionColor = colors.second, dismissActionContentColor = colors.second)
            }
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Scopes rememberSaveable state inside each tab to that tab's name, e.g. "SEARCH", so
            // tabs do not share saved values.
            tabStateHolder.SaveableStateProvider(tab.name) {
                when (tab) {
                    MainTab.SCAN -> ScanScreen(licenseNif, session, isOnline, onSessionExpired)
                    MainTab.SEARCH -> SearchScreen(session, isOnline, onSessionExpired)
                    // Renders nothing when REPORTS is still selected while offline, until the
                    // effect above moves back to SCAN.
                    MainTab.REPORTS -> if (isOnline) ReportsScreen(session, onSessionExpired)
                }
            }
        }
    }
}

private fun Context.findComponentActivity(): ComponentActivity? {
    var current = this
    // Follows baseContext through the ContextWrapper chain and returns the first ComponentActivity
    // found.
    while (current is ContextWrapper) {
        if (current is ComponentActivity) return current
        current = current.baseContext
    }
    // Reached once the chain ends at a context that is not a wrapper; the safe cast yields null
    // for anything but a ComponentActivity.
    return current as? ComponentActivity
}

@Composable
private fun ConnectionBadge(state: ConnectionState) {
    // The when is an expression over ConnectionState, so adding a new state breaks compilation
    // until it gets colours and a label here.
    val (container, content) = when (state) {
        // Online uses fixed green colours, while offline and checking follow the theme's error and
        // surface-variant pairs.
        ConnectionState.ONLINE -> Color(0xFFDDF3E4) to Color(0xFF146C2E)
        ConnectionState.OFFLINE -> MaterialTheme.colorScheme.errorContainer to MaterialTheme.colorScheme.onErrorContainer
        ConnectionState.CHECKING -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
    }
    Surface(shape = MaterialTheme.shapes.large, color = container, contentColor = content) {
        val label = when (state) {
            ConnectionState.ONLINE -> "ONLINE"
            ConnectionState.OFFLINE -> "OFFLINE"
            ConnectionState.CHECKING -> "A VERIFICAR"
        }
        // The content colour is passed explicitly so the label matches the badge colours.
        Text(label, modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp), color = content, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
    }
}
