/*
 * Makes a manual sync available as a plain no-argument callback.
 */
package pt.ib.ibdocs

internal class ManualSyncAction(private val viewModel: MainViewModel) : () -> Unit { override fun invoke(): Unit = viewModel.manualSync() }
