/*
 * Stand-in for ML Kit's code scanner (play-services-code-scanner), which needs Google Play services and a camera.
 * Its "camera" sees the text of the file named by the system property ibdocs.scanner.file and hands it back as the
 * barcode's raw value; with no such file the scan fails with a message. Task is the real play-services-tasks one.
 */
package com.google.mlkit.vision.codescanner

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import java.io.File

const val SCANNER_FILE_PROPERTY = "ibdocs.scanner.file"

class GmsBarcodeScanner internal constructor(private val options: GmsBarcodeScannerOptions) {
    /**
     * The options are ignored here, unlike ML Kit, which limits scanning to their formats.
     */
    fun startScan(): Task<Barcode> {
        val file = System.getProperty(SCANNER_FILE_PROPERTY)?.let(::File)
        if (file == null || !file.isFile) {
            return Tasks.forException(IllegalStateException("Não foi possível aceder à câmara para ler o código."))
        }
        return Tasks.forResult(Barcode(file.readText()))
    }
}
