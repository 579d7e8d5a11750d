/*
 * Describes a table column by its title, its relative width weight and its alignment, which is
 * Start by default.
 */
package unnamed

import androidx.compose.ui.text.style.TextAlign

internal class TableColumn(
    val title: String,
    val weight: Float,
    val align: TextAlign = TextAlign.Start
)
