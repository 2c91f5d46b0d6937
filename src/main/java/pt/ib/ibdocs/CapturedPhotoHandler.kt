package pt.ib.ibdocs

import androidx.compose.runtime.State
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Normalizes a freshly captured photo and installs it as the current photo.
 *
 * The old photo's file is deleted only after the new path is already in place.
 */
internal suspend fun handleCapturedPhoto(
    captured: File,
    state: State<ScanUiState>,
    vm: ScanViewModel,
) {
    val normalized = withContext(Dispatchers.IO) { PhotoUtils.normalize(captured) }
    // Read before setPhotoPath replaces it, so the old file can still be found and deleted
    // afterwards.
    val previous = state.value.photoPath

    vm.setPhotoPath(normalized.absolutePath)

    // Skipped when there was no photo or normalize returned the same path, which would otherwise
    // delete the new photo.
    if (!previous.isNullOrBlank() && previous != normalized.absolutePath) {
        withContext(Dispatchers.IO) { File(previous).delete() }
    }
}
