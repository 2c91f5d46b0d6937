/*
 * Stand-in for ML Kit's GmsBarcodeScannerOptions (play-services-code-scanner): the builder calls that the app makes.
 */
package com.google.mlkit.vision.codescanner

class GmsBarcodeScannerOptions private constructor(val formats: List<Int>, val autoZoom: Boolean) {
    class Builder {
        private var formats = listOf<Int>()
        private var autoZoom = false

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder = apply { formats = listOf(format) + moreFormats.toList() }

        fun enableAutoZoom(): Builder = apply { autoZoom = true }

        fun build() = GmsBarcodeScannerOptions(formats, autoZoom)
    }
}
