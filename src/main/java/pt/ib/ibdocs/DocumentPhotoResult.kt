/*
 * Describes a document photo attempt: an optional file, a failure kind defaulting to NONE, and an
 * optional HTTP code.
 */
package pt.ib.ibdocs

import java.io.File

data class DocumentPhotoResult(
    val success: Boolean,
    val message: String,
    val file: File? = null,
    val failureKind: FailureKind = FailureKind.NONE,
    val httpCode: Int? = null
)
