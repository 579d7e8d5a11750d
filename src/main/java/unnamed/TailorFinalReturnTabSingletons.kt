/*
 * Supplies fixed composable pieces for a dialog that explains the symbols on the final return
 * tailoring tab: an information icon, a title, an OK label and the legend body. Keeping them in an
 * object means each lambda is built once and the same instance is reused wherever it is passed.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object TailorFinalReturnTabSingletons {
    /**
     * The large icon has a content description for accessibility services, unlike the small
     * variant below.
     */
    val infoIconLambda: @Composable() (() -> Unit) = { Icon(Icons.Default.Info, contentDescription = "Key information", tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(32.dp)) }
    /**
     * The RowScope receiver lets this lambda fill the RowScope content slot of a Material 3
     * button.
     */
    val okTextLambda: @Composable() (RowScope.() -> Unit) = { Text("OK") }
    /**
     * A null content description marks this icon as decorative, so accessibility services skip it.
     */
    val infoIconNoLabelLambda: @Composable() (() -> Unit) = { Icon(Icons.Default.Info, contentDescription = null, tint = MaterialTheme.colorScheme.primary) }
    val symbolMeaningsLambda: @Composable() (() -> Unit) = { Text("Symbol Meanings") }
    /**
     * Lays out four KeyInfoRow entries and a closing note in one column, with 8 dp gaps between
     * the items.
     */
    val symbolLegendLambda: @Composable() (() -> Unit) = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { KeyInfoRow("F", "Data for this section has been found in your data File (spreadsheet). Bold when present, faded when not.") ; KeyInfoRow("H", "Data for this section is already held by HMRC. Bold when present, faded when not.") ; KeyInfoRow("✅", "Your file data and the HMRC data match (or neither has any data) - nothing needs submitting.") ; KeyInfoRow("❌", "Your file data and the HMRC data differ, or the section is selected but has no data yet - review and submit.") ; Text("Sections with data in either place are selected automatically. Sections without data can be selected manually using the yes/no button.", style = MaterialTheme.typography.bodyMedium) } }
}
