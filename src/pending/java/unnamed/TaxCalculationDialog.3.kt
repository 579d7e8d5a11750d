package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcmtd.data.FinalDeclarationObligation
import uk.co.norviria.pcmtd.data.IndividualCalculation

@Composable
private fun TaxCalcMessageRow(
    label: String,
    value: String,
    color: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            modifier = Modifier.width(80.dp),
            color = color,
            fontWeight = FontWeight.Bold
        )
        Text(text = value, color = color)
    }
}

/**
 * Grouping follows the default locale, so separators can vary by device; 1234567 gives
 * "£1,234,567" where the comma is the separator.
 */
private fun formatWholePounds(amount: Int): String =
    String.format("£%,d", amount)

/**
 * No grouping separator here, unlike whole pounds: 1234.5 gives "£1234.50".
 */
private fun formatPounds(amount: Double): String =
    String.format("£%.2f", amount)

// Accessors for the dialog's two boolean states.
private fun getBooleanState(state: MutableState<Boolean>): Boolean =
    state.value

private fun setBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBooleanState(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Header drawn on each printed page of the calculation.
@Composable
private fun renderCalculationHeader(
    metadata: IndividualCalculation.Metadata,
    account: ActiveAccount,
    index: Int,
    total: Int
) {
    TaxCalculationHeader(metadata.taxYear, account.displayName, metadata.calculationId)
}

private fun showCalculationList(
    account: ActiveAccount,
    includeAll: Boolean,
    obligation: FinalDeclarationObligation,
    submitStatus: SubmitStatus,
    calculation: IndividualCalculation,
    onPaged: (List<PrintPageResult>) -> Unit,
    metadata: IndividualCalculation.Metadata
) {
    // The whole summary is built first and then split into pages, and onPaged receives every page
    // in a single call.
    val list = buildSummaryContents(account, includeAll, spacing = true, obligation = obligation, submitStatus = submitStatus, calculation = calculation)
    onPaged(
        PrintUtil.paginate(
            contents = list,
            header = { index, total ->
                renderCalculationHeader(metadata, account, index, total)
            }
        )
    )
}

@Composable
private fun CalculationButton(
    account: ActiveAccount,
    includeAll: Boolean,
    obligation: FinalDeclarationObligation,
    submitStatus: SubmitStatus,
    calculation: IndividualCalculation,
    onPaged: (List<PrintPageResult>) -> Unit,
    metadata: IndividualCalculation.Metadata,
    onDismiss: () -> Unit
) {
    // Keyed on every input, so the lambda is rebuilt only when one of them changes and
    // DialogHeaderActions sees a stable callback otherwise.
    val onShowList = remember(account, includeAll, obligation, submitStatus, calculation, onPaged, metadata) {
        { showCalculationList(account, includeAll, obligation, submitStatus, calculation, onPaged, metadata) }
    }
    DialogHeaderActions(onShowList = onShowList, onDismiss = onDismiss)
}

@Composable
private fun RowScope.LabelText(label: String) {
    Text(text = label)
}

private fun PopulateList(
    list: List<*>,
    scope: LazyListScope
) {
    scope.items(list) { item -> LazyItemContent(item) }
}

private fun confirmSelection(
    onConfirm: (Long, String) -> Unit,
    metadata: IndividualCalculation.Metadata,
    name: String,
    showDialog: MutableState<Boolean>,
    confirmed: MutableState<Boolean>
) {
    // The dialog is hidden before the callback runs, and confirmed is set only after onConfirm
    // returns, so a throwing callback leaves confirmed false.
    setBooleanState(showDialog, false)
    onConfirm(metadata.calculationId, name)
    writeBooleanState(confirmed, true)
}

private fun openDialog(state: MutableState<Boolean>) {
    setBooleanState(state, true)
}

private fun dismissDialog(state: MutableState<Boolean>) {
    setBooleanState(state, false)
}
