package pt.ib.ibdocs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import java.io.IOException

/**
 * Prepares camera photos for storage and upload, and decodes small previews of them.
 */
object PhotoUtils {
    private const val MAX_SIDE = 2000
    private const val JPEG_QUALITY = 85

    /**
     * Decodes the camera's JPEG, turns it upright as its EXIF orientation says, scales it down to
     * MAX_SIDE and writes it back as a JPEG in the same file.
     */
    fun normalize(file: File): File {
        // Power-of-two sampling leaves each side under twice MAX_SIDE. For example, 4000 px
        // decodes at 2000, but 3999 decodes at full size.
        val decoded = preview(file.absolutePath, MAX_SIDE) ?: throw IOException("A fotografia não pôde ser lida.")
        // The orientation is read before the file is overwritten below. Bitmap.compress writes no
        // EXIF, so the rotation must end up in the pixels.
        val degrees = when (ExifInterface(file.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        // Never above 1, so small photos are not enlarged. A 3999 px side gives a scale of about
        // 0.5.
        val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(decoded.width, decoded.height))
        val matrix = Matrix().apply { postRotate(degrees); postScale(scale, scale) }
        val upright = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        // The same file is overwritten, so callers keep the path they passed in.
        file.outputStream().use { upright.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        return file
    }

    /**
     * A sampled-down bitmap whose sides stay within about maxSize, or null when the file can't be
     * decoded.
     */
    fun preview(path: String, maxSize: Int = 1200): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // The first pass reads only the header. No size means the file is not a decodable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        return BitmapFactory.decodeFile(
            path,
            BitmapFactory.Options().apply { inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxSize) }
        )
    }

    private fun sampleSize(width: Int, height: Int, maxSide: Int): Int {
        var sample = 1
        // Doubles while halving again still keeps the longer side at or above maxSide. For
        // 4000x3000 at 1200, the sample is 2, which gives 2000x1500.
        while (maxOf(width, height) / (sample * 2) >= maxSide) sample *= 2
        return sample
    }
}
