/*
 * Builds view models by calling a supplied creator function.
 */
package pt.ib.ibdocs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

@Suppress("UNCHECKED_CAST")
class IBDocsViewModelFactory<T : ViewModel>(private val creator: () -> T) : ViewModelProvider.Factory {
    /**
     * modelClass is not consulted; the creator's result is cast unchecked to the requested type.
     */
    override fun <VM : ViewModel> create(modelClass: Class<VM>): VM = creator() as VM
}
