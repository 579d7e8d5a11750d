/*
 * Renders the coding out dialog body for the selected tax year. Until state for that year has
 * loaded it shows only a waiting message; then it shows a status section with opt-out and opt-in
 * actions and an amounts section with add, edit and delete actions. These actions do not call the
 * model themselves: they write to the shared choice and selectedEntry states, and choice is passed
 * to ConfirmAlert. Saving an entry builds the amendment from the other entries plus the edited one
 * and submits it under the busy flag, clearing the selection only on success.
 */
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
import uk.co.norviria.pcmtd.data.CodingOutAmendment
import uk.co.norviria.pcmtd.data.CodingOutUnderpayments
import unnamed.*

private fun selectUnderpaymentItem(
    list: List<CodingOutEntry>,
    state: MutableState<CodingOutEntry?>,
    kind: UnderpaymentKind,
    item: CodingOutUnderpayments.Item,
) {
    // An entry must match both kind and id; if none does, the selection becomes null and no entry
    // dialog is shown.
    writeEntry(state, list.firstOrNull { it.type == kind && it.id == item.id })
}

private fun requestDelete(state: MutableState<CodingOutChoice?>) {
    // Only records the request in choice, which is passed to ConfirmAlert; nothing is deleted
    // here.
    writeChoice(state, CodingOutChoice.DELETE)
}

// Saves the edited or new entry together with the others as the customer's amounts of the
// selected year; the entry dialog closes once HMRC has taken them.
private fun addAmendment(
    others: List<CodingOutEntry>,
    model: AppModel,
    selectedTaxYear: State<String>,
    selectedEntry: MutableState<CodingOutEntry?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    entry: CodingOutEntry,
) {
    // The amendment carries the type, id and amount of every entry, not just the changed one, so
    // others must hold all remaining entries.
    val amendment = CodingOutAmendment.fromTriples((others + entry).map { Triple(it.type, it.id, it.amount) })
    runWithBusyFlag(scope, busy, CodingOutTask {
        // The selection is cleared only on success, so after a failed submit the entry dialog
        // stays open with what was entered.
        model.submitAmendment(getTextState(selectedTaxYear), amendment).onSuccess { writeEntry(selectedEntry, null) }
    })
}

private fun dismissSelection(state: MutableState<CodingOutEntry?>) {
    writeEntry(state, null)
}

private fun selectOptOut(state: MutableState<CodingOutChoice?>) {
    writeChoice(state, CodingOutChoice.OPT_OUT)
}

private fun selectOptIn(state: MutableState<CodingOutChoice?>) {
    writeChoice(state, CodingOutChoice.OPT_IN)
}

// A new entry of the first kind, with an id that none of the listed entries has.
private fun updateSelection(list: List<CodingOutEntry>, state: MutableState<CodingOutEntry?>) {
    // Ids are compared across all kinds, and the new entry starts at an amount of 0.0.
    writeEntry(state, CodingOutEntry(UnderpaymentKind.entries.first(), firstUnusedId(list.map { it.id }.toSet()), 0.0))
}

// Helper functions to read/write state properties
private fun readCodingOutState(state: State<CodingOutState?>): CodingOutState? = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun readEntry(state: MutableState<CodingOutEntry?>): CodingOutEntry? = state.value
private fun writeEntry(state: MutableState<CodingOutEntry?>, value: CodingOutEntry?) { state.value = value }
private fun writeChoice(state: MutableState<CodingOutChoice?>, value: CodingOutChoice?) { state.value = value }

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
    // Placed before the early return so a pending confirmation still shows while details are
    // loading or belong to another year.
    ConfirmAlert(choice, selectedTaxYear, scope, model, busy)
    // Only show details that belong to the currently selected tax year
    val current = readCodingOutState(details)?.takeIf { it.taxYear == getTextState(selectedTaxYear) }
    // Details from a previously selected year count as absent, so switching year shows this
    // message rather than stale figures.
    if (current == null) {
        Text("Fetching coding out details...")
        return
    }
    // getOrNull gives null when the amounts failed, so entries are built from null and the failure
    // is shown by the amounts fold below.
    val underpayments = current.underpayments.getOrNull()
    val entries = buildEntries(underpayments)
    readEntry(selectedEntry)?.let { selected ->
        // Leave out the entry being edited when it already exists
        val others = entries.filterNot {
            // For example, when editing the existing entry with the same kind and id, it is
            // removed here, so the saved amendment holds its new amount once rather than both old
            // and new. A new entry has no original and removes nothing.
            it.type == selected.type && it.id == selected.id && selected.original != null
        }
        // The third argument is true when another in-year adjustment already exists among the
        // other entries.
        CodingOutEntryDialog(
            getTextState(selectedTaxYear),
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
        // Status and amounts fold independently, so a failed status still leaves the amounts
        // section usable.
        current.status.fold(
            onSuccess = { status ->
                CodingOutStatusSection(
                    getTextState(selectedTaxYear),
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
                    getTextState(selectedTaxYear),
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
