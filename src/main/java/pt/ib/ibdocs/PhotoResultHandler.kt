/*
 * Prepares a just-captured photo for a pending document by normalizing it on the IO dispatcher,
 * making the result the current photoPath, and then deleting the file it replaced.
 */
package pt.ib.ibdocs

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PhotoResultHandler(
    private val item: PendingDocument,
    private val captured: File,
    private val onError: (String) -> Unit,
    private val photoPath: MutableState<String?>
) {
    suspend fun run() {
        try {
            val normalized = withContext(Dispatchers.IO) {
                PhotoUtils.normalize(captured)
            }
            // Read before overwriting so the replaced capture can still be found for cleanup; e.g.
            // previous "/x.jpg" equal to item.photoPath is kept on disk.
            val previous = photoPath.value
            photoPath.value = normalized.absolutePath
            // Remove the replaced capture unless it is the document's stored photo
            // or the file now in use.
            if (!previous.isNullOrBlank() && previous != item.photoPath && previous != photoPath.value) {
                withContext(Dispatchers.IO) {
                    File(previous).delete()
                }
            }
        } catch (ex: Exception) {
            // If normalizing fails, photoPath is left unchanged, the raw capture is removed, and
            // the error text falls back to the exception class name when there is no message.
            captured.delete()
            onError("Não foi possível preparar a fotografia: ${ex.message ?: ex.javaClass.simpleName}")
        }
    }
}
