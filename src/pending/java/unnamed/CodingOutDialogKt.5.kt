package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcmtd.data.CodingOutUnderpayments

/**
 * Form body for one coding-out entry. amount is passed separately from amountState and drives the
 * error state of the amount field.
 */
@Composable
private fun CodingOutEntryContent(
    isNew: Boolean,
    taxName: String,
    entry: CodingOutEntry,
    busy: Boolean,
    kindState: MutableState<UnderpaymentKind>,
    reasonEditable: Boolean,
    amount: Double?,
    amountState: MutableState<String>,
) {
    // ===== Content =====
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // ===== Title =====
        val titlePrefix = if (isNew) "New" else "Amend"
        TitleMedium("$titlePrefix $taxName coding out entry")

        // ===== Type =====
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Type",
                modifier = Modifier.width(120.dp),
            )
            // The type can be picked only while creating. An amended entry shows its current kind
            // as fixed text.
            if (isNew) {
                // Open state of the menu survives recomposition and starts closed.
                val dropdown = remember { mutableStateOf(false) }
                Box {
                    OutlinedButton(onClick = { openDropdown(dropdown) }, enabled = !busy) {
                        SelectedReasonLabel(kindState)
                    }
                    DropdownMenu(expanded = dropdown.value, onDismissRequest = { closeDropdown(dropdown) }) {
                        DropdownReasonMenu(reasonEditable, kindState, dropdown)
                    }
                }
            } else {
                val kind = kindState.value
                Text(kind.label, fontWeight = FontWeight.SemiBold)
            }
        }

        // ===== ID =====
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("ID", modifier = Modifier.width(120.dp))
            Text(
                entry.id.toString(), fontWeight = FontWeight.SemiBold,
            )
        }

        // ===== Source =====
        val original: CodingOutUnderpayments.Item? = entry.original
        // The Source row appears only for entries that have an original item.
        if (original != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Source",
                    modifier = Modifier.width(120.dp),
                )
                // Only the parts present are kept and joined with ", ", e.g. "related to 2022,
                // submitted …". The name is dropped when source is null.
                val source = listOfNotNull(
                    sourceName(original.source).takeIf { original.source != null },
                    original.relatedTaxYear?.let { "related to $it" },
                    original.submittedOn?.let { "submitted ${DateDisplay.formatDate(it)}" },
                ).joinToString(", ")
                // With every part absent the joined string is empty, so a dash is shown instead.
                Text(source.ifBlank { "-" })
            }
        }

        // ===== Amount =====
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Amount",
                modifier = Modifier.width(120.dp),
            )
            val amountText = amountState.value
            // Blank text is not flagged as an error; only non-blank text whose parsed amount is
            // null is. So "12.5" is accepted while "12.x" shows the error.
            OutlinedTextField(
                value = amountText,
                onValueChange = { onTextChanged(amountState, it) },
                prefix = { Text("£") },
                singleLine = true,
                enabled = !busy,
                isError = amountText.isNotBlank() && amount == null,
                textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.End),
            )
        }

        // ===== Notes =====
        if (isNew) {
            Text(
                "The ID is generated by this app. HMRC lists entries it cannot match to an amount it holds as unmatched submissions.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
    }
}
