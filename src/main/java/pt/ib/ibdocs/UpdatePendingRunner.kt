/*
 * Saves edits to a pending document off the main thread, then reports the outcome on the view
 * model's event stream. The repository update runs on the IO dispatcher, and only after it returns
 * is a success message emitted. Any exception from the update is caught and reported as a message
 * instead.
 */
package pt.ib.ibdocs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UpdatePendingRunner(
    private val viewModel: SearchViewModel,
    private val item: PendingDocument,
    private val expense: ExpenseType,
    private val atcud: String,
    private val documentDate: String,
    private val supplierNif: String,
    private val total: String,
    private val entityName: String,
    private val observations: String,
    private val photoPath: String?
) {
    suspend fun execute() {
        try {
            withContext(Dispatchers.IO) {
                viewModel.repository.updatePending(
                    item,
                    expense,
                    atcud,
                    documentDate,
                    supplierNif,
                    total,
                    entityName,
                    observations,
                    photoPath
                )
            }
            // A blank remoteStamp gets the plain "updated" message, and any other value gets the
            // message about the photo being ready for a retry.
            viewModel._events.emit(
                FeatureEvent.Message(
                    if (item.remoteStamp.isBlank()) {
                        "Documento pendente atualizado."
                    } else {
                        "Fotografia preparada para nova tentativa."
                    }
                )
            )
        } catch (error: Exception) {
            // Uses the exception's simple class name when its message is null.
            viewModel._events.emit(
                FeatureEvent.Message(
                    "Não foi possível atualizar: ${error.message ?: error.javaClass.simpleName}",
                    true
                )
            )
        }
    }
}
