package unnamed

import androidx.compose.runtime.Composable

/**
 * Held in an object so every caller passes the same lambda instance.
 */
object InsurancePoliciesTabSingletons {

	// Slot content that emits nothing.
	val emptyContent: @Composable () -> Unit = {}
}
