/*
 * Builds the Compose dialogs for amending periods of account and the late accounting date rule,
 * plus an accounting-type dropdown. The periods dialog keeps two remembered states: a Boolean flag
 * for "Has Periods of Account" and a list of start/end string pairs. The content edits both
 * states, and submitAccountingType reads them, validates the rows, builds a PeriodsOfAccount and
 * hands it to the confirm callback. The dropdown uses one Boolean state for whether it is open:
 * clicking the box flips it, and choosing an item writes the text and closes it.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import uk.co.norviria.pcmtd.data.PeriodsOfAccount
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox

@Composable
internal fun AmendPeriodsOfAccountDialog(
    current: PeriodsOfAccount?,
    onConfirm: (PeriodsOfAccount) -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts unchecked when there is no current value; remember has no key, so a different current
    // passed on a later recomposition does not reset either state.
    var state = remember { mutableStateOf(current?.periodsOfAccount ?: false) }
    // Turns each stored date object into a (start, end) string pair; with no current value the
    // editor starts with no rows.
    var periods = remember { mutableStateOf(current?.periodsOfAccountDates?.map {it.startDate to it.endDate} ?: listOf()) }

    // The same two state objects go to both actions and content, so edits made in the content are
    // what the actions later read.
    showAppDialog(
        title = "Amend Periods of Account",
        width = 800.dp,
        height = 500.dp,
        onDismiss = onDismiss,
        actions = { AmendDialogContent(current, onDismiss, onConfirm, state, periods) },
        content = { AmendPeriodsOfAccountContent(state, periods) }
    )
}

@Composable
internal fun AmendLateAcDateRuleDialog(onAction: (String) -> Unit,
                                      onDismiss: () -> Unit) {
    showAppDialog(
        title = "Amend Late Accounting Date Rule",
        width = 520.dp,
        height = 300.dp,
        dismissOnClickOutside = false,
        onDismiss = onDismiss,
        actions = { DialogButtons(onDismiss, onAction) },
        content = { EndOfYearPanelComposables.columnText() }) }


/**
 * Each of these three helpers only sets the state it is called on to true, whatever it held
 * before.
 */
internal fun MutableState<Boolean>.showStartDialog() {
    this.value = true
}

internal fun MutableState<Boolean>.showEndDialog() {
    this.value = true
}

internal fun MutableState<Boolean>.showRuleDialog() {this.value = true}

/**
 * These properties only read and write value, so one state can be reached under any matching name;
 * the dropdown's open flag, for example, is read through confirmEnabled.
 */
internal var MutableState<Boolean>.ruleDialogShown get() = this.value
    set(value) {this.value = value}

internal var MutableState<String>.ruleText get() = this.value
    set(value) {this.value = value}

internal var MutableState<Boolean>.confirmEnabled get() = this.value
    set(value) {this.value = value}

internal var MutableState<String?>.errorMessage get() = this.value
    set(value) {this.value = value}

internal var MutableState<Boolean>.periodsDialogShown get() = this.value
set(value) {this.value = value}

internal var MutableState<List<Pair<String, String>>>.periodEntries get() = this.value
set(value) {this.value = value}

internal var MutableState<Boolean>.startDateErrorShown get() = this.value
    set(value) {this.value = value}

internal var MutableState<Boolean>.endDateErrorShown get() = this.value
    set(value) {this.value = value}

// Checks each non-blank period row; returns the first error message, or null when the flag is off or every row is valid.

private fun MutableState<Boolean>.validatePeriods(periodEntries: MutableState<List<Pair<String, String>>>): String? {

    // With the flag off, rows are not checked at all, whatever they contain.
    if (!this.value) return null
    // The pattern checks shape only, so "2024-02-30" passes here and is rejected by the parse
    // below.
    val dateRegex = Regex("^\\d{4}-\\d{2}-\\d{2}$")
    val ranges = mutableListOf<Pair<LocalDate,LocalDate>>()

    // The index is only used to build the 1-based label, so the third row reports as "Period 3".
    for ((index, entry) in periodEntries.value.withIndex()) {
        val (startStr, endStr) = entry

        if (startStr.isEmpty() && endStr.isEmpty()) continue // it's fine to leave a row blank
        val label = "Period ${index + 1}"

        // Only rows with both sides empty are skipped, so ("2024-01-01", "") fails on its end
        // date.
        if (!dateRegex.matches(startStr)) return "$label: start date must be YYYY-MM-DD"
        if (!dateRegex.matches(endStr)) return "$label: end date must be YYYY-MM-DD"

        // The return inside getOrElse leaves validatePeriods itself, because the lambda is inline.
        val startDate = runCatching { LocalDate.parse(startStr) }
            .getOrElse { return "$label: start date is not a valid date" }
        val endDate = runCatching { LocalDate.parse(endStr) }
            .getOrElse { return "$label: end date is not a valid date" }

        // Equal dates are rejected, so a period must span at least two days.
        if (!startDate.isBefore(endDate)) return "$label: start date must be before end date"
        // Bounds are inclusive: after 2024-01-01..2024-03-31, a row starting 2024-03-31 overlaps
        // but one starting 2024-04-01 does not.
        if (ranges.any { (s, e) -> startDate <= e && endDate >= s }) return "$label overlaps with a previous period"

        // Only rows that passed every check are compared against later rows.
        ranges.add(startDate to endDate)

    }
    return null

}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AccountingTypeField(
    ruleText: MutableState<String>,
    expanded: MutableState<Boolean>,
    items: List<String>,
    menuScope: ExposedDropdownMenuBoxScope
) {
    // The field is read-only and its change handler does nothing, so its text changes only through
    // selectItem.
    OutlinedTextField(
        value = ruleText.ruleText,
        onValueChange = { input -> ignoreInput(input) },
        modifier = with(menuScope) {
            Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
        },
        readOnly = true,
        label = { Text("Accounting type") },
        trailingIcon = { DropdownTrailingIcon(expanded) },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors()
    )

    with(menuScope) {
        // The menu is open while the shared expanded state is true, and closes through
        // dismissDropdown.
        ExposedDropdownMenu(
            expanded = expanded.confirmEnabled,
            onDismissRequest = { expanded.dismissDropdown() }
        ) {
            DropdownItems(items, ruleText, expanded, this)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DropdownTrailingIcon(expanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.confirmEnabled)
}

@Composable
private fun DropdownItems(
    items: List<String>,
    ruleText: MutableState<String>,
    expanded: MutableState<Boolean>,
    columnScope: ColumnScope
) {
    // One item per string, in list order; an empty list gives an empty menu.
    items.forEach { item ->
        DropdownMenuItem(
            text = { DropdownItemText(item) },
            onClick = { ruleText.selectItem(item, expanded) }
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AccountingTypeDropdown(
    confirmEnabled: MutableState<Boolean>,
    ruleText: MutableState<String>,
    accountingTypes: List<String>
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The requested value from onExpandedChange is passed on, but toggle flips the state
        // instead of using it.
        ExposedDropdownMenuBox(
            expanded = confirmEnabled.confirmEnabled,
            onExpandedChange = {
                confirmEnabled.toggle(it)
            }
        ) {
            // The box scope is passed down so the field can call menuAnchor and
            // ExposedDropdownMenu outside the box's own lambda.
            AccountingTypeField(
                ruleText, confirmEnabled, accountingTypes, this@ExposedDropdownMenuBox
            )
        }
    }
}

private fun MutableState<Boolean>.dismissDropdown() {
    confirmEnabled = false
}

private fun MutableState<String>.selectItem(
    item: String,
    confirmEnabled: MutableState<Boolean>
) {
    // The text is written before the menu closes, so the field shows the choice.
    ruleText = item
    confirmEnabled.confirmEnabled = false
}

@Composable
private fun DropdownItemText(item: String) {
    Text(text = item)
}

private fun ignoreInput(@Suppress("UNUSED_PARAMETER") input: String) {
    // No-op: the read-only field should not mutate the accounting type.
}

// Flips the current state; the requested value is not used.
private fun MutableState<Boolean>.toggle(@Suppress("UNUSED_PARAMETER") shouldExpand: Boolean) {
    confirmEnabled = !confirmEnabled
}

internal fun submitAccountingType(
    confirm: (PeriodsOfAccount) -> Unit,
    rule: PeriodsOfAccount?,
    currentlyAmendingPeriods: MutableState<Boolean>,
    periodEntries: MutableState<List<Pair<String, String>>>,
    submitError: MutableState<String?>
) {
    // With the flag on, rows with either side empty are dropped; with it off there is no list at
    // all.
    val mappedPeriods = if (currentlyAmendingPeriods.periodsDialogShown) {
        periodEntries.periodEntries
            .filter { (start, end) -> start.isNotEmpty() && end.isNotEmpty() }
            .map { (start, end) -> PeriodsOfAccount.PeriodOfAccountDate(start, end) }
    } else {
        null
    }

    // Validation runs on every row, including half-filled ones that the mapping above drops, so
    // such a row stops submission.
    val periodErrorError = currentlyAmendingPeriods.validatePeriods(periodEntries)

    if (periodErrorError != null) {
        // On error the message is stored and confirm is not called.
        submitError.errorMessage = periodErrorError
    } else {
        // A previous error is cleared only on a successful submit.
        submitError.errorMessage = null
        // Carries over submittedOn from the previous rule, or an empty string when there is none.
        // The flag is true only when at least one complete row exists, and the list is null rather
        // than empty otherwise; for example, checked with all rows blank gives false and null.
        val result = PeriodsOfAccount(
            rule?.submittedOn ?: "",
            mappedPeriods?.isNotEmpty() ?: false,
            mappedPeriods?.takeIf { it.isNotEmpty() }
        )
        confirm(result)
    }
}

/**
 * Clears the same state that clearError clears.
 */
internal fun MutableState<String?>.clearSelection() {
    errorMessage = null
}

internal fun MutableState<String?>.clearError() {
    errorMessage = null
}

@Composable
private fun AmendPeriodsOfAccountContent(
    periodsDialogShown: MutableState<Boolean>,
    periodEntries: MutableState<List<Pair<String, String>>>
) {
    // The column scrolls so that a long list of rows stays reachable inside the dialog's fixed
    // height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox shows the flag, and the new checked value is passed to
            // resetOnVisibilityChange.
            Checkbox(
                checked = periodsDialogShown.periodsDialogShown,
                onCheckedChange = { resetOnVisibilityChange(periodsDialogShown, periodEntries, it) }
            )
            Spacer(Modifier.width(8.dp))
            Text("Has Periods of Account")
        }

        // Period rows and the add button appear only while the flag is set.
        if (periodsDialogShown.periodsDialogShown) {

            // Each edit passes the other side's current text along with the row index, so the
            // whole pair at that index can be rebuilt.
            periodEntries.periodEntries.forEachIndexed { index, (left, right) ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedTextField(
                        value = left,
                        onValueChange = { updatePairLeft(periodEntries, index, right, it) },
                        modifier = Modifier.weight(1f),
                        label = { Text("Start Date (YYYY-MM-DD)") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = right,
                        onValueChange = { updatePairRight(periodEntries, index, left, it) },
                        modifier = Modifier.weight(1f),
                        label = { Text("End Date (YYYY-MM-DD)") },
                        singleLine = true
                    )
                    // The row is removed by its position in the list.
                    Button(onClick = { removePairAt(periodEntries, index) }) { Text("Remove") }
                }
            }

            Button(onClick = { addEmptyPair(periodEntries) }) { Text("Add New") }
        }
    }
}
