package pt.ib.ibdocs

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The document's photo, if any, with the buttons to take or replace it and to remove it.
 */
@Composable
fun PhotoPreview(photoPath: String?, onPhoto: () -> Unit, onRemovePhoto: () -> Unit, enabled: Boolean) {
    // Kept across recompositions and only replaced by the effect below.
    var bitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Keyed on the path, so a new photo restarts the load. A null path sets the bitmap to null and
    // the old preview disappears.
    LaunchedEffect(photoPath) {
        // Decoding a file can be slow, so it runs on IO off the main thread.
        bitmap = photoPath?.let { withContext(Dispatchers.IO) { loadPhotoPreview(it) } }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        bitmap?.let {
            // Height capped at 240 dp; Fit keeps the aspect ratio.
            Image(it.asImageBitmap(), "Fotografia do documento", Modifier.fillMaxWidth().heightIn(max = 240.dp), contentScale = ContentScale.Fit)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The label follows photoPath, not the bitmap. It reads "Repetir" even while the
            // preview loads or when it fails to decode.
            OutlinedButton(onPhoto, enabled = enabled) { Text(if (photoPath == null) "Fotografar documento" else "Repetir fotografia") }
            if (photoPath != null) TextButton(onRemovePhoto, enabled = enabled) { Text("Remover fotografia") }
        }
    }
}
