/*
 * Holds page margins in a data class and exposes them through a static composition local with no
 * usable default.
 */
package unnamed

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class PrintControl(
    val topMargin: Dp = 0.dp,
    val bottomMargin: Dp = 0.dp,
    val leftMargin: Dp = 0.dp,
    val rightMargin: Dp = 0.dp
) {
    /**
     * Uses one value for all four sides, so PrintControl(8.dp) sets each margin to 8.dp.
     */
    constructor(margins: Dp) : this(margins, margins, margins, margins)
}

// Must be provided by an enclosing CompositionLocalProvider; reading it otherwise fails.
val LocalPrintControl: ProvidableCompositionLocal<PrintControl> = staticCompositionLocalOf { noValue() }

private fun noValue(): PrintControl {
    throw NotImplementedError("you have not established that old value")
}
