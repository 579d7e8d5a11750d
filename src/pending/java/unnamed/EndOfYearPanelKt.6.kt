package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun renderBsasCard(
    data: List<Any>,
    isEditable: Boolean,
    onProvideBsaSummaryData: (Any) -> Unit,
    onAddNewAdjustableSummary: () -> Unit,
    ambientContext: ColumnScope,
) {
    Column(
        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            titleLarge("Business Source Adjustable Summaries", Modifier.align(Alignment.CenterStart))
            Spacer(Modifier.width(16.dp))
            // Adding is blocked when not editable. The same flag is passed to the table below.
            Button(onClick = onAddNewAdjustableSummary, modifier = Modifier.width(220.dp), enabled = isEditable) {
                EndOfYearPanelComposables.instance.newAdjustableSummaryText()
            }
        }
        bsaSummaryTable(data, isEditable, onProvideBsaSummaryData)
    }
}
fun addBsasRows(
    data: List<Any>,
    onProvideBsaSummaryData: (Any) -> Unit,
    scope: LazyListScope
) {
    // A single header item comes first. Then comes one row per element of data, in list order, so
    // an empty list shows only the header.
    scope.item {
        EndOfYearPanelComposables.instance.lazyItemText()
    }
    scope.items(
        items = data,
        itemContent = { item -> bsaRow(onProvideBsaSummaryData, item) }
    )
}
@Composable
fun RowScope.renderBsasRowText(text: String) {
    Text(text = text)
}

/**
 * Reads the text at call time rather than capturing it earlier, so edits made after composition
 * are included.
 */
private fun notifyStateChanged(function1: (String) -> Unit, state: MutableState<String>) {
    function1(getRuleText(state))
}

@Composable
fun renderAmendDialog(
    onCloseAmendDialog: () -> Unit,
    onSave: (String) -> Unit,
    state: MutableState<String>
) {
    Row(modifier = Modifier.fillMaxWidth()
        .padding(16.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top) {
        AppDialog.dialogButton(text = "Cancel", onClick = onCloseAmendDialog)
        Spacer(modifier = Modifier.width(24.dp))
        // Save stays disabled while the rule text is blank. The click lambda is remembered per
        // onSave only. It still reads state when clicked, so the latest text is saved.
        AppDialog.dialogButton(text = "Save", enabled = !getRuleText(state).isBlank(), remember(onSave) { { notifyStateChanged(onSave, state) } })
        Spacer(modifier = Modifier.width(24.dp))
    }
}
