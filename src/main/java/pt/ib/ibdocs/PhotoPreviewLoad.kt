/*
 * Loads a photo bitmap through PhotoUtils.preview, yielding null when none results.
 */
package pt.ib.ibdocs

import android.graphics.Bitmap

internal suspend fun loadPhotoPreview(photoPath: String): Bitmap? = PhotoUtils.preview(photoPath)
