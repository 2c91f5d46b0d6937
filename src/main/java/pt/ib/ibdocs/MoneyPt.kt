package pt.ib.ibdocs

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * An amount as Portuguese money text, e.g. "1234.5" becomes "1 234,50 €"; text that is not a number is
 * returned unchanged.
 */
fun moneyPt(value: String): String {
    // A comma is accepted as the decimal mark: "12,5" gives "12,50 €".
    val number = value.trim().replace(',', '.').toBigDecimalOrNull() ?: return value
    // The separators are set explicitly, so the output does not follow the device locale.
    val symbols = DecimalFormatSymbols(Locale.ROOT).apply {
        decimalSeparator = ','
        groupingSeparator = ' '
    }
    return DecimalFormat("#,##0.00", symbols).format(number) + " €"
}
