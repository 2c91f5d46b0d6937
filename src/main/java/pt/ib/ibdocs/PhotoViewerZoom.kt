/*
 * Double-tap toggles zoom. A scale above 1.05 resets to 1, and anything else jumps to 2.5. Both
 * branches clear the offset, so the image recenters either way.
 */
package pt.ib.ibdocs

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.toggleZoomOnDoubleTap(
    scale: MutableFloatState,
    offset: MutableState<Offset>
) {
    // Because of the 1.05 margin, a scale of 1.02 counts as unzoomed and goes to 2.5, while 1.5
    // resets to 1.
    detectTapGestures(
        onDoubleTap = {
            if (scale.floatValue > 1.05f) {
                scale.floatValue = 1f
                offset.value = Offset.Zero
            } else {
                scale.floatValue = 2.5f
                offset.value = Offset.Zero
            }
        }
    )
}
