package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

/**
 * Shared composable lambda for the obligations panel: a row that shows a
 * single string resource as text.
 */
internal object IeObligationsPanelLambdas
{
	// Needs a RowScope receiver, so it can only be invoked from a Row-scoped content slot.
	val textLambda: @Composable RowScope.() -> Unit = {
		Text(
			stringResource(Res.string.change_accounting_periods),
		)
	}
}
