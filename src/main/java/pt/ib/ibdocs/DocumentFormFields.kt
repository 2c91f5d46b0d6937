/*
 * Holds the Compose state for a fiscal document form, plus the read-only views that show it. Each
 * field lives in its own MutableState, with thin create, get and set wrappers. The onXChange
 * handlers normalize typed input before storing it, then clear the shared validation message.
 * FiscalSection reads the date, ATCUD, NIF and total states, so it redraws when a handler writes
 * them. OutlinedExpenseTypeContent fills a row with an icon, a label for the chosen expense type
 * and a dropdown arrow.
 */
package pt.ib.ibdocs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Date, ATCUD, NIF and total start from a value the caller passes in.
 */
internal fun createAtcudState(initialAtcud: String): MutableState<String> = mutableStateOf(initialAtcud)

internal fun getAtcud(atcudState: MutableState<String>): String = atcudState.value

internal fun setAtcud(atcudState: MutableState<String>, value: String) {
    atcudState.value = value
}

internal fun createDateState(initialDate: String): MutableState<String> = mutableStateOf(initialDate)

internal fun getDate(dateState: MutableState<String>): String = dateState.value

internal fun setDate(dateState: MutableState<String>, value: String) {
    dateState.value = value
}

internal fun createNifState(initialNif: String): MutableState<String> = mutableStateOf(initialNif)

internal fun getNif(nifState: MutableState<String>): String = nifState.value

internal fun setNif(nifState: MutableState<String>, value: String) {
    nifState.value = value
}

internal fun createTotalState(initialTotal: String): MutableState<String> = mutableStateOf(initialTotal)

internal fun getTotal(totalState: MutableState<String>): String = totalState.value

internal fun setTotal(totalState: MutableState<String>, value: String) {
    totalState.value = value
}

/**
 * Unlike the four fiscal fields, entity and observations always start empty.
 */
internal fun createEntityState(): MutableState<String> = mutableStateOf("")

internal fun getEntity(entityState: MutableState<String>): String = entityState.value

internal fun setEntity(entityState: MutableState<String>, value: String) {
    entityState.value = value
}

internal fun createObsState(): MutableState<String> = mutableStateOf("")

internal fun getObs(obsState: MutableState<String>): String = obsState.value

internal fun setObs(obsState: MutableState<String>, value: String) {
    obsState.value = value
}

/**
 * The validation message is nullable; every change handler below writes null into it to clear
 * whatever message is showing.
 */
internal fun getValidationMessage(validationMessageState: MutableState<String?>): String? = validationMessageState.value

internal fun setValidationMessage(validationMessageState: MutableState<String?>, value: String?) {
    validationMessageState.value = value
}

/**
 * The technical toggle always starts off.
 */
internal fun createShowTechnicalState(): MutableState<Boolean> = mutableStateOf(false)

internal fun getShowTechnical(showTechnicalState: MutableState<Boolean>): Boolean = showTechnicalState.value

internal fun setShowTechnical(showTechnicalState: MutableState<Boolean>, value: Boolean) {
    showTechnicalState.value = value
}

internal fun onDateChange(
    dateState: MutableState<String>,
    validationMessageState: MutableState<String?>,
    value: String,
) {
    setDate(dateState, value)
    // Clearing on each edit means a validation message from an earlier check does not stay on
    // screen once the user changes the date.
    setValidationMessage(validationMessageState, null)
}

internal fun onAtcudChange(
    atcudState: MutableState<String>,
    validationMessageState: MutableState<String?>,
    value: String,
) {
    // Locale.ROOT keeps the case mapping independent of the device language, so for example
    // "ab12-34" always becomes "AB12-34".
    setAtcud(atcudState, value.uppercase(Locale.ROOT))
    setValidationMessage(validationMessageState, null)
}

// Keeps only digits, at most nine.
internal fun onNifChange(
    nifState: MutableState<String>,
    validationMessageState: MutableState<String?>,
    value: String,
) {
    // Filtering happens before take, so spaces and separators do not count toward the nine; "123
    // 456 789 0" is stored as "123456789".
    setNif(nifState, value.filter { char -> char.isDigit() }.take(9))
    setValidationMessage(validationMessageState, null)
}

internal fun onTotalChange(
    totalState: MutableState<String>,
    validationMessageState: MutableState<String?>,
    value: String,
) {
    // Only commas are swapped for dots, so a total typed as "12,50" is stored as "12.50".
    setTotal(totalState, value.replace(',', '.'))
    setValidationMessage(validationMessageState, null)
}

@Composable
internal fun ColumnScope.FiscalSection(
    initialTotalIva: String,
    dateState: MutableState<String>,
    atcudState: MutableState<String>,
    nifState: MutableState<String>,
    totalState: MutableState<String>,
) {
    // The section shows these values but never writes to the states it is given.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.ReceiptLong, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
            Text("Dados fiscais", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
        FiscalLine("Data", getDate(dateState))
        FiscalLine("ATCUD", getAtcud(atcudState))
        FiscalLine("NIF do vendedor", getNif(nifState))
        HorizontalDivider()
        // The total goes through moneyPt and sits below the divider, apart from the identifying
        // fields.
        FiscalLine("Total", moneyPt(getTotal(totalState)), true)
        // IVA comes from a plain string rather than a state, so this line stays fixed after the
        // first composition, and it is left out when the string is blank.
        if (initialTotalIva.isNotBlank()) FiscalLine("IVA", moneyPt(initialTotalIva))
    }
}

/**
 * Meant to be placed inside a Row, because weight comes from RowScope.
 */
@Composable
internal fun RowScope.OutlinedExpenseTypeContent(
    selected: ExpenseType?,
    expenses: List<ExpenseType>,
) {
    Icon(Icons.Default.Category, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    // The label shows the chosen type's description if there is one; otherwise it says no types
    // are available when the list is empty, or else prompts for a choice. The weight pushes the
    // arrow icon to the end of the row.
    Text(selected?.description ?: if (expenses.isEmpty()) "Tipos de despesa indisponíveis" else "Selecionar tipo de despesa *", modifier = Modifier.weight(1f))
    Icon(Icons.Default.KeyboardArrowDown, contentDescription = null)
}
