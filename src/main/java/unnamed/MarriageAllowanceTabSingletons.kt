/*
 * Holds shared composable slot lambdas: one that draws nothing, and a RowScope label that shows
 * fixed claim text and ignores its scope.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object MarriageAllowanceTabSingletons {

	// Slot content that emits nothing.
	val emptyContent: @Composable () -> Unit = {}

	val submitClaimLabel:
			@Composable (RowScope) -> Unit = { rowScope: RowScope ->
				Text("Submit Claim to HMRC")
			}
}
