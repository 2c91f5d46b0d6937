/*
 * Stand-in for ML Kit's GmsBarcodeScanning (play-services-code-scanner): hands out the stand-in scanner.
 */
package com.google.mlkit.vision.codescanner

import android.content.Context

object GmsBarcodeScanning {
    @JvmStatic
    fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = GmsBarcodeScanner(options)
}
