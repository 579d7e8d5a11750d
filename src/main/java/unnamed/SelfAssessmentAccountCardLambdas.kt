/*
 * Provides the button labels "Coding Out" and "Refresh" as RowScope composable lambdas, each
 * stored once in the object so that callers can pass them as button content.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object SelfAssessmentAccountCardLambdas {
    @Composable
    private fun codingOutContent(scope: RowScope) {
        Text("Coding Out")
    }

    @Composable
    private fun refreshContent(scope: RowScope) {
        Text("Refresh")
    }

    val codingOutLambda: @Composable (RowScope.() -> Unit) = {
        codingOutContent(this)
    }

    val refreshLambda: @Composable (RowScope.() -> Unit) = {
        refreshContent(this)
    }
}
