package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.dp

// Content of the tax calculations card: an optional test-mode note, the header row with
// the account details, a spinner or placeholder, the trigger button, and the calculations table.
@Composable
private fun ColumnScope.TaxCalculationsCardContent(
    showTestNote: Boolean,
    calculations: List<TaxCalculations.Calculation>,
    onSelect: (TaxCalculations.Calculation) -> Unit,
    onDeselect: (TaxCalculations.Calculation) -> Unit,
    account: ActiveAccount,
    selecting: MutableState<Boolean>,
    onYearSelected: (TaxCalculations.Calculation) -> Unit
) {
    Column(
        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(32.dp)
    ) {
        // Shown only when the caller asks for it and the app setting does not hide test-mode
        // notes.
        if (showTestNote && !AppSettings.hideTestModeNotes) {
            Row {
                Text(
                    AnnotatedString(
                        "Note. In test mode, HMRC Tax Calculations are canned responses and do not reflect your other test mode submitted data.",
                        SpanStyle(color = NoteColor)
                    )
                )
            }
        }
        Row(modifier = Modifier.fillMaxWidth()) {
            SectionTitle("Tax Calculations")
            Spacer(Modifier.width(32.dp))
            Text(account.name + " " + account.taxYear)
            // Takes all leftover width in the full-width row, which pushes the spinner and button
            // to the right edge. Without fillMaxWidth on the row there would be no spare width to
            // fill.
            Spacer(Modifier.weight(1.0f))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Spinner while busy, otherwise a placeholder of similar width
                if (isVisible(selecting)) {
                    // Padding comes after size, so it is taken out of the 24dp box rather than
                    // added around it.
                    CircularProgressIndicator(Modifier.size(24.dp).padding(horizontal = 8.dp))
                } else {
                    Spacer(Modifier.width(40.dp))
                }
                // Disabled while the account is locked or while selecting is shown, so a new
                // calculation cannot be triggered again while one is still in progress.
                Button(
                    onClick = { selectInYear(onYearSelected, selecting) },
                    modifier = Modifier.width(320.dp),
                    enabled = !account.isLocked && !isVisible(selecting)
                ) {
                    Text("Trigger New Tax Calculation", Modifier.padding(horizontal = 8.dp))
                }
            }
        }
        TaxCalculationTable(calculations, onSelect, onDeselect)
    }
}
