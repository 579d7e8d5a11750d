package unnamed

import androidx.compose.runtime.Composable

/**
 * Shared empty composable lambdas for the UKPAAA processing dialog.
 */
internal object ProcessUkpaaaDialogLambdas
{
	// Both lambdas draw nothing; each is one instance shared by every caller.
	val emptyContent: @Composable () -> Unit = {
	}

	val secondContent: @Composable () -> Unit = {
	}
}
