/*
 * Turns a 24-bit RGB Int into an opaque Compose Color for AppColors.
 */
package unnamed

import androidx.compose.ui.graphics.Color

object ArgbColorMapper : (Int) -> Color {

	fun argbToColor(argb: Int): Color {
		return Color(0xFF000000 + argb)
	}

	override fun invoke(argb: Int): Color {
		return argbToColor(argb)
	}
}
