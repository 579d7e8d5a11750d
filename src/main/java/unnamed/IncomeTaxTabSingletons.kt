/*
 * Holds two Compose content lambdas, each drawing one fixed Text label in a RowScope; as object
 * properties, each is built once and shared by every caller.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object IncomeTaxTabSingletons {
    val triggerTaxCalculationLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Trigger an In-Year Tax Calculation",
        )
    }

    val assistLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Assist",
        )
    }
}
