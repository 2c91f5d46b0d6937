/*
 * Binds a history item, the online flag, a context, a Uri-to-Boolean activity-result launcher and
 * the shared message and photo state into a no-argument callback. Invoking it hands all of them to
 * takeRemotePhoto in a single call.
 */
package pt.ib.ibdocs

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File

internal class RemotePhotoAction(
    private val item: HistoryItem,
    private val isOnline: Boolean,
    private val context: Context,
    private val remotePhotoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val message: MutableState<Pair<String, Boolean>?>,
    private val photoItem: MutableState<HistoryItem?>,
    private val photoFile: MutableState<File?>
) : () -> Unit {
    override fun invoke() {
        takeRemotePhoto(
            isOnline = isOnline,
            context = context,
            launcher = remotePhotoLauncher,
            message = message,
            photoItem = photoItem,
            photoFile = photoFile,
            item = item
        )
    }
}
