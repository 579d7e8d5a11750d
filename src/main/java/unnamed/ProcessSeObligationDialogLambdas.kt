package unnamed

import androidx.compose.runtime.Composable

/**
 * Shared empty composable lambdas for the SE obligation processing dialog.
 */
internal object ProcessSeObligationDialogLambdas
{
	// Both lambdas draw nothing; each is one instance shared by every caller.
	val emptyContent: @Composable () -> Unit = {
	}

	val secondContent: @Composable () -> Unit = {
	}
}
