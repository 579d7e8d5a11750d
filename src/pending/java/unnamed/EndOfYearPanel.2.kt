package unnamed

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcmtd.data.PeriodsOfAccount

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AccountingTypeField(
    ruleText: MutableState<String>,
    expanded: MutableState<Boolean>,
    items: List<String>,
    menuScope: ExposedDropdownMenuBoxScope
) {
    OutlinedTextField(
        value = ruleText.getRuleText(),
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
        ExposedDropdownMenu(
            expanded = expanded.getConfirmEnabled(),
            onDismissRequest = { expanded.dismissDropdown() }
        ) {
            DropdownItems(items, ruleText, expanded, this)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DropdownTrailingIcon(expanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.getConfirmEnabled())
}

@Composable
private fun DropdownItems(
    items: List<String>,
    ruleText: MutableState<String>,
    expanded: MutableState<Boolean>,
    columnScope: ColumnScope
) {
    items.forEach { item ->
        DropdownMenuItem(
            text = { DropdownItemText(item) },
            onClick = { ruleText.selectItem(item, expanded) }
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AccountingTypeDropdown(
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
        // One state drives the box, the trailing icon and the menu, so closing it from any of them
        // closes all three.
        ExposedDropdownMenuBox(
            expanded = confirmEnabled.getConfirmEnabled(),
            onExpandedChange = {
                confirmEnabled.toggle(it)
            }
        ) {
            AccountingTypeField(
                ruleText, confirmEnabled, accountingTypes, this@ExposedDropdownMenuBox
            )
        }
    }
}

private fun MutableState<Boolean>.dismissDropdown() {
    setConfirmEnabled(false)
}

private fun MutableState<String>.selectItem(
    item: String,
    confirmEnabled: MutableState<Boolean>
) {
    // The chosen item replaces the shown text before the menu is closed.
    setRuleText(item)
    confirmEnabled.setConfirmEnabled(false)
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
    setConfirmEnabled(!getConfirmEnabled())
}

private fun submitAccountingType(
    confirm: (PeriodsOfAccount) -> Unit,
    rule: PeriodsOfAccount?,
    currentlyAmendingPeriods: MutableState<Boolean>,
    periodEntries: MutableState<List<Pair<String, String>>>,
    submitError: MutableState<String?>
) {
    // Periods are collected only while the amending state is set; otherwise the result carries no
    // period list. Rows with an empty start or end are dropped, so three complete rows plus one
    // blank row give three periods.
    val mappedPeriods = if (currentlyAmendingPeriods.getPeriodsDialogShown()) {
        periodEntries.getPeriodEntries()
            .filter { (start, end) -> start.isNotEmpty() && end.isNotEmpty() }
            .map { (start, end) -> PeriodsOfAccount.PeriodOfAccountDate(start, end) }
    } else {
        null
    }

    // Validation reads the raw entries, including the incomplete rows dropped above.
    val periodErrorError = validatePeriods(currentlyAmendingPeriods, periodEntries)

    if (periodErrorError != null) {
        submitError.setErrorMessage(periodErrorError)
    } else {
        submitError.setErrorMessage(null)
        // The flag is true only when at least one complete period remains, and an empty list is
        // passed as null, so a false flag always comes with null periods. With no rule,
        // submittedOn is an empty string.
        val result = PeriodsOfAccount(
            rule?.submittedOn ?: "",
            mappedPeriods?.isNotEmpty() ?: false,
            mappedPeriods?.takeIf { it.isNotEmpty() }
        )
        confirm(result)
    }
}

private fun MutableState<String?>.clearSelection() {
    setErrorMessage(null)
}

private fun MutableState<String?>.clearError() {
    setErrorMessage(null)
}
