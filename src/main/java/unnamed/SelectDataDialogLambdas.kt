/*
 * Supplies Compose content for a data-selection dialog: icons for reordering and removing entries,
 * text about linking a Google Sheet, and rows for adding a link or browsing. Each private
 * composable draws one piece, and a public val wraps it in a lambda that the dialog can pass as a
 * slot argument. Because the lambdas are held as object fields, the same instances are handed out
 * on every recomposition.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object SelectDataDialogLambdas {
    @Composable
    private fun moveUpIconContent() {
        Icon(Icons.Default.ArrowUpward, "Move Up")
    }

    @Composable
    private fun moveDownIconContent() {
        Icon(Icons.Default.ArrowDownward, "Move Down")
    }

    @Composable
    private fun removeIconContent() {
        // The remove icon uses the theme's error colour; the move icons keep the default tint.
        Icon(Icons.Default.Close, "Remove File", tint = MaterialTheme.colorScheme.error)
    }

    @Composable
    private fun googleSheetLinkContent() {
        Text("Google Sheet link")
    }

    @Composable
    private fun sheetUrlContent() {
        Text("https://docs.google.com/spreadsheets/d/...")
    }

    @Composable
    private fun shareInstructionsContent() {
        Text("Share the sheet as 'Anyone with the link can view', or browse to its .gsheet file in Google Drive")
    }

    @Composable
    private fun addLinkRowContent(scope: RowScope) {
        Icon(Icons.Default.Link, null)
        // An 8 dp gap separates the icon from its label in the row.
        Spacer(Modifier.width(8.dp))
        Text("Add Link")
    }

    @Composable
    private fun browseRowContent(scope: RowScope) {
        Icon(Icons.Default.Add, null)
        Spacer(Modifier.width(8.dp))
        Text("Browse...")
    }

    /**
     * Callers pass these vals where a slot expects a plain composable lambda; the RowScope
     * variants below suit slots that run inside a Row.
     */
    val moveUpIconLambda: @Composable (() -> Unit) = {
        moveUpIconContent()
    }

    val moveDownIconLambda: @Composable (() -> Unit) = {
        moveDownIconContent()
    }

    val removeIconLambda: @Composable (() -> Unit) = {
        removeIconContent()
    }

    val googleSheetLinkLambda: @Composable (() -> Unit) = {
        googleSheetLinkContent()
    }

    val sheetUrlLambda: @Composable (() -> Unit) = {
        sheetUrlContent()
    }

    val shareInstructionsLambda: @Composable (() -> Unit) = {
        shareInstructionsContent()
    }

    /**
     * Inside this receiver lambda, this is the RowScope, which is forwarded to the helper.
     */
    val addLinkRowLambda: @Composable (RowScope.() -> Unit) = {
        addLinkRowContent(this)
    }

    val browseRowLambda: @Composable (RowScope.() -> Unit) = {
        browseRowContent(this)
    }
}
