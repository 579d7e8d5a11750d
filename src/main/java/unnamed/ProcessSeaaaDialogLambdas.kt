package unnamed

import androidx.compose.runtime.Composable

/**
 * Shared empty composable lambdas for the SEAAA processing dialog.
 */
internal object ProcessSeaaaDialogLambdas
{
	// Both lambdas draw nothing; each is one instance shared by every caller.
	val emptyContent: @Composable () -> Unit = {
	}

	val secondContent: @Composable () -> Unit = {
	}
}
