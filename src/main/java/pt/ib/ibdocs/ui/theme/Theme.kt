/*
 * Picks a fixed light or dark Material 3 color scheme and applies it with the shared Typography.
 * Only primary, its container pair and secondary are set. The other roles keep the defaults of
 * darkColorScheme and lightColorScheme.
 */
package pt.ib.ibdocs.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * These dark-only tones stay private here, while the dark primary comes from IBDocsBlueDark in
 * Color.kt.
 */
private val ColorPaletteDarkSecondary       = Color(0xFFB1C8DE)
private val ColorPaletteDarkPrimaryContainer  = Color(0xFF164A72)
private val ColorPaletteDarkOnPrimaryContainer = Color(0xFFD9EAFB)

private val DarkColorScheme = darkColorScheme(
    primary            = IBDocsBlueDark,
    primaryContainer   = ColorPaletteDarkPrimaryContainer,
    onPrimaryContainer = ColorPaletteDarkOnPrimaryContainer,
    secondary          = ColorPaletteDarkSecondary
)

private val LightColorScheme = lightColorScheme(
    primary            = IBDocsBlue,
    primaryContainer   = IBDocsBlueContainer,
    onPrimaryContainer = IBDocsOnBlueContainer,
    secondary          = IBDocsBlueSecondary
)

/**
 * Tema da aplicação com a paleta IBDocs azul.
 *
 * @param dynamicColor Aceite por compatibilidade; não altera a paleta usada.
 */
@Composable
fun IBDocsTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Only the darkTheme argument picks the scheme, and by default it follows the system dark mode
    // setting.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    MaterialTheme(
        colorScheme = colorScheme,
        typography  = Typography,
        content     = content
    )
}
