package unnamed

import androidx.compose.runtime.Composable

/**
 * Shared empty composable lambdas for the foreign property obligation
 * processing dialog.
 */
internal object ProcessForeignPropObligationDialogLambdas
{
	// Both lambdas draw nothing; each is one instance shared by every caller.
	val emptyContent: @Composable () -> Unit = {
	}

	val secondContent: @Composable () -> Unit = {
	}
}
