package pt.ib.ibdocs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Hotel
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The icon of an expense type, from the words of its description; a generic one when none is chosen.
 */
fun catIconFor(selected: ExpenseType?, expenses: List<ExpenseType>): ImageVector {
    // A null selection returns the generic icon before any text is read. The description is
    // lowercased so the word checks ignore case.
    val text = (selected ?: return Icons.Default.Category).description.lowercase()
    // The checks run in order, so a description holding two of these words gets the first one's
    // icon. Any other description gets the receipt icon.
    return when {
        "combust" in text -> Icons.Default.LocalGasStation
        "refei" in text -> Icons.Default.Restaurant
        "aloj" in text -> Icons.Default.Hotel
        else -> Icons.Default.ReceiptLong
    }
}

// One option of the expense-type dialog.
@Composable
fun RowScope.expenseTypeLabel(expense: ExpenseType) {
    ExpenseOptionText(expense, this)
}
