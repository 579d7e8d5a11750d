/*
 * Holds the account dialog's fixed icons and labels as composable lambdas stored in a singleton
 * object, so every caller gets the same lambda instances. Each public value only calls one private
 * composable that emits a single Icon or Text. Values typed with a RowScope receiver can only be
 * invoked inside a row scope, while the others take no receiver.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object SelectAccountDialogSingletons {

    val infoIcon = @Composable { renderInfoIcon() }

    val deleteIcon = @Composable { renderDeleteIcon() }

    /**
     * The explicit RowScope receiver type is required because the lambda calls a RowScope
     * extension, unlike infoIcon, which takes no receiver.
     */
    val deleteText: @Composable RowScope.() -> Unit = { renderDeleteLabel() }

    val cancelText: @Composable RowScope.() -> Unit = { renderCancelLabel() }

    val confirmDeleteText = @Composable { renderConfirmDeleteText() }

    val okText: @Composable RowScope.() -> Unit = { renderOkLabel() }

    val sandboxTestModeText = @Composable { renderSandboxTitle() }

    val sandboxDescriptionText = @Composable { renderSandboxDescription() }

    @Composable
    private fun renderInfoIcon() {
        // The non-null content description gives accessibility services text to announce for the
        // icon.
        Icon(Icons.Default.Info, "Test Mode Info")
    }

    @Composable
    private fun renderDeleteIcon() {
        Icon(Icons.Default.Delete, "Delete Account")
    }

    @Composable
    private fun RowScope.renderDeleteLabel() {
        Text("Delete")
    }

    @Composable
    private fun RowScope.renderCancelLabel() {
        Text("Cancel")
    }

    @Composable
    private fun renderConfirmDeleteText() {
        Text("Confirm Delete")
    }

    @Composable
    private fun RowScope.renderOkLabel() {
        Text("OK")
    }

    @Composable
    private fun renderSandboxTitle() {
        Text("HMRC Sandbox Test Mode")
    }

    @Composable
    private fun renderSandboxDescription() {
        // The explicit newline characters and trailing spaces are kept as written, so Text breaks
        // the lines where they appear, and the whitespace-only line shows as a blank separator.
        Text(
            "HMRC Sandbox Test Mode is a feature that allows you to test your\n" +
                "data integration without fear of messing up your HMRC tax records.\n" +
                "When enabled you create fake Test Individuals and associate \n" +
                "self-employment or property businesses against their NI numbers.\n" +
                "You can then test how the App loads and presents your data to HMRC. \n" +
                "All test data is ignored by HMRC and deleted after 7 days of \n" +
                "inactivity. This is useful for testing your data integration \n" +
                "before you submit for real.\n" +
                "                    \n" +
                "The App is now recognised by HMRC and has been granted production\n" +
                "access to HMRC's services. "
        )
    }
}
