/*
 * Same preview load as elsewhere, but passes 2400 as preview's second argument.
 */
package pt.ib.ibdocs

import android.graphics.Bitmap

internal suspend fun loadPhotoViewerPreview(photoPath: String): Bitmap? = PhotoUtils.preview(photoPath, 2400)
