/*
 * Pairs a string with a colour, Color.Unspecified by default, and a bold flag, off by default.
 */
package unnamed

import androidx.compose.ui.graphics.Color

internal class StyledText(
    val text: String,
    val color: Color = Color.Unspecified,
    val bold: Boolean = false
)
