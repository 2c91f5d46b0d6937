/*
 * Packages a context, a pending document, a Uri-to-Boolean activity-result launcher, an error
 * callback and the shared pendingCapture state into a no-argument callback. Each invocation passes
 * them all to takePhoto. pendingCapture is passed as mutable state, so takePhoto can read or
 * replace it.
 */
package pt.ib.ibdocs

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File

internal class TakePhotoAction(
    private val context: Context,
    private val item: PendingDocument,
    private val photoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val onError: (String) -> Unit,
    private val pendingCapture: MutableState<File?>
) : () -> Unit {
    override fun invoke() {
        takePhoto(
            context = context,
            item = item,
            photoLauncher = photoLauncher,
            onError = onError,
            pendingCapture = pendingCapture
        )
    }
}
