package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcmtd.data.CodingOutUnderpayments

/**
 * Lists HMRC-held items first, then unmatched submissions, both handed to onEdit with their item
 * type.
 */
@Composable
private fun CodingOutAmountsSection(
    taxYear: String,
    underpayments: CodingOutUnderpayments?,
    enabled: Boolean,
    onAdd: () -> Unit,
    onEdit: (itemType: CodingOutItemType, item: CodingOutUnderpayments.Item) -> Unit,
    onDelete: () -> Unit
) {
    // A null underpayments object or missing list counts as empty, so both lists are always
    // non-null.
    val hmrcItems = underpayments?.taxCodeComponents?.itemList.orEmpty()
    val unmatchedItems = underpayments?.unmatchedCustomerSubmissions?.itemList.orEmpty()
    // Deleting is only offered when there are user-entered or unmatched amounts
    val hasAmendableItems = hmrcItems.any { (_, item) -> item.source == "user" } || unmatchedItems.isNotEmpty()

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        PrimaryTitleMedium(
            text = "Underpayments and debts coded out from $taxYear",
            modifier = Modifier.weight(1f)
        )
        OutlinedButton(onClick = onAdd, enabled = enabled) {
            Text("Add entry")
        }
        OutlinedButton(onClick = onDelete, enabled = enabled && hasAmendableItems) {
            Text("Delete amounts")
        }
    }

    if (hmrcItems.isEmpty() && unmatchedItems.isEmpty()) {
        Text("HMRC holds no coding out underpayments or debts for this tax year")
        // Returning early skips the id note, the header and the scroll area, so an empty year
        // shows only the title row and this message.
        return
    }

    // The note appears if even one HMRC item lacks an id, but every row is still listed below and
    // stays clickable whenever enabled is true.
    if (hmrcItems.any { (_, item) -> item.id == null }) {
        Text(
            "HMRC held amounts can only be amended once the tax year has ended and HMRC has assigned them ids.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
    }

    val scrollState = rememberScrollState()
    Box(contentAlignment = Alignment.TopStart) {
        // The end padding leaves room for the scrollbar, which overlays the column's right edge
        // instead of taking its own space in the layout.
        Column(
            modifier = Modifier
                .verticalScroll(scrollState)
                .padding(end = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            codingOutHeaderRow()
            HorizontalDivider()
            // Keying remember on onEdit, itemType and item keeps each row's click lambda identical
            // across recompositions until one of them changes.
            hmrcItems.forEach { (itemType, item) ->
                val onItemClick = remember(onEdit, itemType, item) {
                    { onEdit(itemType, item) }
                }
                ItemRow(itemType, item, enabled = enabled, onClick = onItemClick)
            }
            if (unmatchedItems.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "Your submitted amounts that HMRC could not match",
                    fontWeight = FontWeight.SemiBold
                )
                unmatchedItems.forEach { (itemType, item) ->
                    val onItemClick = remember(onEdit, itemType, item) {
                        { onEdit(itemType, item) }
                    }
                    ItemRow(itemType, item, enabled = enabled, onClick = onItemClick)
                }
            }
        }
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(scrollState),
            modifier = Modifier.align(Alignment.CenterEnd).matchParentSize()
        )
    }
}
