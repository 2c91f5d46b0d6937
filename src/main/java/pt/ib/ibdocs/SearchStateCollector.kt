package pt.ib.ibdocs

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the pending-document flow into the view model's state; each emission replaces the whole
 * pending list.
 */
internal class SearchStateCollector(
    private val viewModel: SearchViewModel
) : FlowCollector<List<PendingDocument>> {
    // Publishes the local pending documents and marks them as loaded.
    override suspend fun emit(value: List<PendingDocument>) {
        // Copies the current state, so fields other than the pending ones keep their values.
        viewModel._state.value = viewModel._state.value.copy(
            localAll = value,
            localLoaded = true
        )
    }
}
