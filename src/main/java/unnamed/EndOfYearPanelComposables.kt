/*
 * Holds ready-made composable lambdas, each rendering a fixed label or a small heading layout, so
 * callers can pass them as slot content. Because they are vals in an object, the same lambda
 * instance is reused on every recomposition. The receiver type decides where each fits: RowScope
 * ones go into Row-scoped slots, the LazyItemScope one into lazy list items, and the rest
 * anywhere.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

object EndOfYearPanelComposables {
    /**
     * The three Change labels are identical but are distinct objects.
     */
    val changeTextA: @Composable RowScope.() -> Unit = { Text(text = "Change") }
    val changeTextB: @Composable RowScope.() -> Unit = { Text(text = "Change") }
    val changeTextC: @Composable RowScope.() -> Unit = { Text(text = "Change") }
    val newAdjustableSummaryText: @Composable RowScope.() -> Unit = { Text(text = "New Adjustable Summary", textAlign = TextAlign.Center) }
    /**
     * Delegates wholly to BSASTitleRow; the LazyItemScope receiver is unused inside.
     */
    val lazyItemText: @Composable LazyItemScope.() -> Unit = { BSASTitleRow() }
    val accountingTypeText: @Composable () -> Unit = { Text(text = "Accounting Type") }
    val okText: @Composable RowScope.() -> Unit = { Text(text = "OK") }
    val invalidDateText: @Composable () -> Unit = { Text(text = "Invalid Date") }
    /**
     * The text shows the expected format, but nothing here enforces it.
     */
    val startDateLabelText: @Composable () -> Unit = { Text(text = "Start (YYYY-MM-DD)") }
    val endDateLabelText: @Composable () -> Unit = { Text(text = "End (YYYY-MM-DD)") }
    val removeText: @Composable RowScope.() -> Unit = { Text(text = "Remove") }
    val addNewPeriodText: @Composable RowScope.() -> Unit = { Text(text = "Add New Period") }
    /**
     * The Column fills the available space inside 24dp padding. With only one child, the 16dp
     * spacing has no visible effect.
     */
    val columnText: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) { TitleMedium("Disapply or Withdraw from Late Accounting Date Rule") }
        }
    }
}
