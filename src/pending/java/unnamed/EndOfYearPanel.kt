package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import uk.co.norviria.pcmtd.data.PeriodsOfAccount

@Composable
private fun AmendPeriodsOfAccountDialog(
    current: PeriodsOfAccount?,
    onConfirm: (PeriodsOfAccount) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no key, so these values come from current only on first composition and later
    // changes to current are not picked up.
    var state = remember { mutableStateOf(current?.periodsOfAccount ?: false) }
    var periods = remember { mutableStateOf(current?.periodsOfAccountDates?.map {it.startDate to it.endDate} ?: listOf()) }

    showAppDialog(
        title = "Amend Periods of Account",
        width = 800.dp,
        height = 500.dp,
        onDismiss = onDismiss,
        actions = { AmendPeriodsOfAccountContent(onDismiss, onConfirm, current, state, periods) },
        content = { AmendPeriodsOfAccountContent(state, periods) }
    )
}

@Composable
private fun AmendLateAcDateRuleDialog(onAction: (String) -> Unit,
                                      onDismiss: () -> Unit) {
    showAppDialog(
        title = "Amend Late Accounting Date Rule",
        width = 520.dp,
        height = 300.dp,
        dismissOnClickOutside = false,
        onDismiss = onDismiss,
        actions = { DialogButtons(onDismiss, onAction) },
        content = EndOfYearPanelComposables.getColumnText()) }


private fun MutableState<Boolean>.showStartDialog() {
    this.value = true
}

private fun MutableState<Boolean>.showEndDialog() {
    this.value = true
}

private fun MutableState<Boolean>.showRuleDialog() {this.value = true}

private var MutableState<Boolean>.ruleDialogShown get() = this.value
    set(value) {this.value = value}

private var MutableState<String>.ruleText get() = this.value
    set(value) {this.value = value}

private var MutableState<Boolean>.confirmEnabled get() = this.value
    set(value) {this.value = value}

private var MutableState<String>.errorMessage get() = this.value
    set(value) {this.value = value}

private var MutableState<Boolean>.periodsDialogShown get() = this.value
set(value) {this.value = value}

private var MutableState<List<Pair<String, String>>>.periodEntries get() = this.value
set(value) {this.value = value}

// Checks each non-blank period row; returns the first error message, or null when the flag is off or every row is valid.

private fun MutableState<Boolean>.validatePeriods(periodEntries: MutableState<List<Pair<String, String>>>): String? {

    // The receiver is the periods-of-account flag; when it is off, the rows are not checked at
    // all.
    if (!this.value) return null
    val dateRegex = Regex("^\\d{4}-\\d{2}-\\d{2}$")
    val ranges = mutableListOf<Pair<LocalDate,LocalDate>>()

    for ((index, entry) in periodEntries.value.withIndex()) {
        val (startStr, endStr) = entry

        // A row with only one side filled in is not skipped and fails the format check below.
        if (startStr.isEmpty() && endStr.isEmpty()) continue // it's fine to leave a row blank
        val label = "Period ${index + 1}"

        if (!dateRegex.matches(startStr)) return "$label: start date must be YYYY-MM-DD"
        if (!dateRegex.matches(endStr)) return "$label: end date must be YYYY-MM-DD"

        // The regex also accepts strings like 2024-02-30 or 2024-13-01; parsing rejects those, and
        // the exception becomes a message.
        val startDate = runCatching { LocalDate.parse(startStr) }
            .getOrElse { return "$label: start date is not a valid date" }
        val endDate = runCatching { LocalDate.parse(endStr) }
            .getOrElse { return "$label: end date is not a valid date" }

        // Equal start and end dates are rejected, so a period must span at least two days.
        if (!startDate.isBefore(endDate)) return "$label: start date must be before end date"
        // Bounds are inclusive and only earlier valid rows are compared: after
        // 2024-01-01..2024-03-31, a start of 2024-03-31 overlaps but 2024-04-01 does not.
        if (ranges.any { (s, e) -> startDate <= e && endDate >= s }) return "$label overlaps with a previous period"

        ranges.add(startDate to endDate)

    }
    return null

}
