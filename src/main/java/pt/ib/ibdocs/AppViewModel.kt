/*
 * Holds navigation and session state as Compose state, so the UI recomposes when it changes.
 * Private setters mean only these methods change it. authorize opens MAIN and clears any login
 * notice. logout drops the session, keeps licenseNif and returns to LOGIN with an optional
 * message, which consumeLoginNotice later clears.
 */
package pt.ib.ibdocs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

class AppViewModel : ViewModel() {
    var screen by mutableStateOf(AppScreen.LOGIN)
        private set
    var session by mutableStateOf<UserSession?>(null)
        private set
    var licenseNif by mutableStateOf("")
        private set
    var loginNotice by mutableStateOf<String?>(null)
        private set

    fun show(screen: AppScreen) {
        this.screen = screen
    }

    fun authorize(nif: String, session: UserSession) {
        licenseNif = nif
        this.session = session
        loginNotice = null
        screen = AppScreen.MAIN
    }

    fun logout(message: String? = null) {
        session = null
        loginNotice = message
        screen = AppScreen.LOGIN
    }

    fun consumeLoginNotice() {
        loginNotice = null
    }
}
