@file:JvmName("FiscalQrParserKt")

package pt.ib.ibdocs

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Returns the input unchanged when it is not a valid YYYYMMDD date, e.g. "20240105" becomes
 * "05/01/2024".
 */
internal fun formatarData(value: String): String =
    try {
        LocalDate
            .parse(value, DateTimeFormatter.BASIC_ISO_DATE)
            .format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
    } catch (_: Exception) {
        value
    }

/**
 * YYYYMMDD as ISO yyyy-MM-dd, e.g. "20240105" becomes "2024-01-05"; other input is returned unchanged.
 */
internal fun qrDateToIso(value: String): String =
    runCatching { LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE).toString() }.getOrDefault(value)
