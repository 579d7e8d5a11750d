/*
 * Holds fixed composable lambdas that render text labels, each built once when the object
 * initializes so callers reuse the same instance on every recomposition.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

/**
 * Singleton instances of the composable lambdas
 * from TestSettingsTabPanel.
 */
object TestSettingsTabPanelSingletons {

    // Label text taken from a string resource (RowScope)
    val rowResourceLambda:      @Composable RowScope.() -> Unit = {
        Text(stringResource(Res.string.row_label))
    }

    val statusLambda:            @Composable () -> Unit = {
        Text("Status")
    }

    val statusReasonLambda:      @Composable () -> Unit = {
        Text("Status Reason")
    }

    val income2YrsPriorLambda:   @Composable () -> Unit = {
        Text("Income 2 Yrs Prior")
    }

    /**
     * Shows a literal string rather than a formatted number, so the displayed amount never
     * changes.
     */
    val zeroAmountLambda:        @Composable () -> Unit = {
        Text("0.00")
    }

    // RowScope-scoped lambdas
    val updateTestUserLambda:    @Composable RowScope.() -> Unit = {
        Text("Update Test User ITSA Status")
    }

    /**
     * The RowScope receiver matches the content parameter type of Material3 Button.
     */
    val okButtonLambda:          @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    val cancelButtonLambda:      @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Same text as cancelButtonLambda but a distinct instance.
     */
    val secondCancelButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val secondOkButtonLambda:    @Composable RowScope.() -> Unit = {
        Text("OK")
    }
}
