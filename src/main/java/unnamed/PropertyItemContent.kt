/*
 * Draws one entry of a lazy list of foreign property details as a card row showing name, country
 * and end status, plus a select button. The items list and the selectedIndex state come from the
 * code that builds the list, and that code passes in each index. Pressing the button writes that
 * row's index into the shared MutableState, so whoever owns the state sees which row was picked
 * and recomposes. Nothing here clears or resets the selection.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcmtd.data.ForeignPropertyDetail

internal class PropertyItemContent(
    private val items: List<ForeignPropertyDetail>,
    private val selectedIndex: MutableState<Int?>
) {
    @Composable
    fun PropertyItem(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the caller's item count must match items.size.
        val item = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A blank name, whitespace only included, is shown as a placeholder instead of an
                // empty cell.
                val name = if (item.propertyName.isBlank()) "Unnamed property" else item.propertyName
                // The weights .25, .25 and .35 share the width left after the unweighted button is
                // measured, so the name gets 25/85 of that space.
                Text(
                    text = name,
                    modifier = Modifier.weight(.25f),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium
                )
                // Joins country and code, so "France" and "FR" give "France (FR)", while a code
                // alone gives " (FR)" with a leading space.
                val countryInfo = buildString {
                    if (item.getCountry().isNotBlank()) {
                        append(item.getCountry())
                    }
                    if (item.countryCode.isNotBlank()) {
                        append(" (${item.countryCode})")
                    }
                }
                // Only when both parts are blank does this fall back, giving the label "Country:
                // Country not set".
                val displayCountry = countryInfo.ifBlank { "Country not set" }
                Text(
                    text = "Country: $displayCountry",
                    modifier = Modifier.weight(.25f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )

                // A null or blank end date counts as active, and any other value also shows the
                // end reason next to it.
                if (!item.endDate.isNullOrBlank()) {
                    Text(
                        text = "Ended: ${item.endDate}, ${item.endReason}",
                        modifier = Modifier.weight(.35f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                } else {
                    Text(
                        text = "Active",
                        modifier = Modifier.weight(.35f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // Selecting only stores the index, and pressing the same row again writes the same
                // value.
                OutlinedButton(
                    onClick = { selectedIndex.value = index },
                    content = PropertyDetailsDialogSingletons.selectButtonContent
                )
            }
        }
    }
}
