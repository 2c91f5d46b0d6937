package pt.ib.ibdocs

/**
 * The values that open the document form: from a fiscal QR, or empty for manual entry.
 */
data class Extraction(val atcud: String, val date: String, val nif: String, val total: String, val totalIva: String)
