/*
 * Shows a full-width elevated card with a title, a submission status line and one button, all
 * chosen from the caller's submission string. The panel keeps no state, so its content changes
 * only when the caller passes new arguments.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun TaxLiabilityAdjustmentsPanel(submittedOn: String, onSelectTLA: () -> Unit) {
    Card(
        Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
        content = {
            Column(
                Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // With SpaceBetween, the title sits at the start, the button at the end, and the
                // status text between them.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TitleLarge("Tax Liability Adjustments")
                    // Only an empty string counts as not submitted; any other value, even
                    // whitespace, is shown as given after "Submitted on".
                    val notSubmitted = submittedOn.isEmpty()
                    Text(if (notSubmitted) "None declared" else "Submitted on $submittedOn")
                    // Both labels run the same callback, so the caller must decide between
                    // preparing and amending; the fixed 200dp width keeps the button the same size
                    // for either label.
                    Button(onClick = onSelectTLA, modifier = Modifier.width(200.dp),
                        content = { Text(if (notSubmitted) "Prepare" else "View / Amend") }
                    )
                }

            }
        }
    )
}
