/*
 * Draws two small parts of the scan screen: the icon-and-label content for a scan button, and a
 * step marker with an icon above its numbered label. Neither part holds state; the caller supplies
 * every value.
 */
package pt.ib.ibdocs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Content of the scan button: an icon and a label that changes while the scanner is opening.
@Composable
internal fun RowScope.ScanButtonContent(scanning: Boolean) {
    Icon(
        imageVector = Icons.Default.CenterFocusStrong,
        contentDescription = null,
        modifier = Modifier.size(24.dp)
    )
    // The RowScope receiver means the caller's Row places the icon, this 10dp gap and the label
    // side by side.
    Spacer(Modifier.width(10.dp))
    // The label changes only when the caller recomposes this with a new scanning value.
    Text(
        if (scanning) "A abrir leitor..." else "Digitalizar agora",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
    )
}

@Composable
private fun MiniStep(icon: ImageVector, number: String, label: String) {
    // Stacks the icon above its text, centred horizontally.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        // For number "2" and label "Scan", this shows "2. Scan".
        Text("$number. $label", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
    }
}
