package uk.co.norviria.pcmtd.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import uk.co.norviria.pcmtd.data.CodingOutUnderpayments
import unnamed.*

private fun selectUnderpaymentItem(
    list: List<CodingOutEntry>,
    state: MutableState<CodingOutEntry?>,
    kind: UnderpaymentKind,
    item: CodingOutUnderpayments.Item,
) {
    // Matches on kind as well as id, so an item never selects an entry of another kind with the
    // same id. When nothing matches, null is passed.
    writeJk(state, list.firstOrNull { it.type == kind && it.id == item.id })
}

private fun requestDelete(state: MutableState<CodingOutChoice?>) {
    writeJi(state, CodingOutChoice.DELETE)
}

@Composable
internal fun CodingOutDialogContent(
    choice: MutableState<CodingOutChoice?>,
    selectedTaxYear: State<String>,
    scope: CoroutineScope,
    model: AppModel,
    busy: MutableState<Boolean>,
    details: State<CodingOutState?>,
    selectedEntry: MutableState<CodingOutEntry?>,
) {
    // Composed before the early return below, so the confirmation alert stays up while details for
    // the selected year are still loading.
    ConfirmAlert(choice, selectedTaxYear, scope, model, busy)
    // Only show details that belong to the currently selected tax year
    val current = readGp(details)?.takeIf { it.taxYear == readString(selectedTaxYear) }
    if (current == null) {
        Text("Fetching coding out details...")
        return
    }
    // A failed fetch gives null here, and the error itself is shown by the underpayments section
    // below.
    val underpayments = current.underpayments.getOrNull()
    val entries = buildEntries(underpayments)
    readJk(selectedEntry)?.let { selected ->
        // Leave out the entry being edited when it already exists
        val others = entries.filterNot {
            it.type == selected.type && it.id == selected.id && selected.original != null
        }
        entryDialog(
            readString(selectedTaxYear),
            selected,
            others.any { it.type == UnderpaymentKind.IN_YEAR_ADJUSTMENT },
            readFlag(busy),
            remember(others, scope, model, selectedTaxYear) {
                { entry: CodingOutEntry ->
                    addAmendment(others, model, selectedTaxYear, selectedEntry, scope, busy, entry)
                }
            },
            remember { { dismissSelection(selectedEntry) } },
        )
    }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(
            "Coding out collects a Self Assessment balance of up to £3,000, and other underpayments and debts, through the customer's PAYE tax code instead of a direct payment.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Status and underpayments are folded separately, so a failure in one still shows the
        // other.
        current.status.fold(
            onSuccess = { status ->
                CodingOutStatusSection(
                    readString(selectedTaxYear),
                    status,
                    !readFlag(busy),
                    remember { { selectOptOut(choice) } },
                    remember { { selectOptIn(choice) } },
                )
            },
            onFailure = { CodingOutErrorText("coding out status", it) },
        )
        HorizontalDivider()
        current.underpayments.fold(
            onSuccess = {
                CodingOutAmountsSection(
                    readString(selectedTaxYear),
                    it,
                    !readFlag(busy),
                    remember(entries) { { updateSelection(entries, selectedEntry) } },
                    remember(entries) {
                        { kind: UnderpaymentKind, item: CodingOutUnderpayments.Item ->
                            selectUnderpaymentItem(entries, selectedEntry, kind, item)
                        }
                    },
                    remember { { requestDelete(choice) } },
                )
            },
            onFailure = { CodingOutErrorText("coding out amounts", it) },
        )
    }
}
