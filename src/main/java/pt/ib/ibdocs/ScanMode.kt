package pt.ib.ibdocs

/**
 * Which processing screen is showing.
 */
enum class ScanMode { HOME, QR, MANUAL }
