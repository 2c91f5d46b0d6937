/*
 * Stand-in for ML Kit's Barcode (com.google.mlkit:barcode-scanning-common), which needs Google Play services.
 * Only the members that the app calls: the raw value and the QR format constant.
 */
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
