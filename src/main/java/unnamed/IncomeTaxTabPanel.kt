/*
 * Renders a card of tax calculations for the active account, with a button that requests a new
 * in-year calculation and a spinner that shows until the returned Job ends. TaxCalculationsCard
 * owns a Boolean progress flag and passes it, with the callbacks, into the card content. The
 * content draws the header and hands the list to TaxCalculationTable, which fills a scrollable
 * lazy list row by row through addObligationItems and showTaxCalculationRow. Each row formats one
 * calculation into period, timestamp, type, outcome and liability cells, plus two buttons that
 * call back with that calculation. The header and the rows share one set of column widths and
 * weights so their cells line up.
 */
package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcmtd.data.TaxCalculations
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import kotlinx.coroutines.Job

/**
 * The flag is remembered with taxCalculations as its key, so a new list makes a fresh false flag
 * and hides the spinner even before the trigger Job ends; a later completion handler writes to the
 * old flag, which is no longer drawn.
 */
@Composable
fun TaxCalculationsCard(activeAccount: ActiveAccount,
                        isTestMode: Boolean,
                        taxCalculations: List<TaxCalculations.Calculation>,
                        onTriggerTaxCalculation: (String) -> Job,
                        onSelectTaxCalculation: (TaxCalculations.Calculation) -> Unit,
                        onGetHMRCAssist: (TaxCalculations.Calculation) -> Unit) {
    val showProgressIndicator = remember(taxCalculations) { mutableStateOf(false) }

    Card(modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 4.dp
        )) {
        // Arguments are positional: onGetHMRCAssist arrives as onDeselect, the progress flag as
        // selecting and the trigger callback as onYearSelected, so any change to that parameter
        // order must be matched here.
        TaxCalculationsCardContent(isTestMode, taxCalculations, onSelectTaxCalculation, onGetHMRCAssist,
            activeAccount, showProgressIndicator, onTriggerTaxCalculation)
    }
}

@Composable
fun TaxCalculationTable(calculations: List<TaxCalculations.Calculation>,
                        onSelectCalculation: (TaxCalculations.Calculation) -> Unit,
                        onGetHMRCAssist: (TaxCalculations.Calculation) -> Unit) {
    // An empty list shows only this message, with no header row and no scroll state.
    if (calculations.isEmpty()) {
        Text("No tax calculations present", fontSize = 18.sp)
    } else {
        val state = rememberLazyListState()

        // The header row is outside the LazyColumn, so it stays in place while the data rows
        // scroll beneath it.
        Column(modifier = Modifier.fillMaxWidth()) {
            // Draw the title row
            showTitleRow()

            // Draw the data rows
            Box(modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart) {
                // The 16.dp end padding leaves room for the scrollbar, which is drawn over the
                // list's right edge inside the same Box.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(end = 16.dp),
                    state = state,
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                )
                {
                    // Draw the calculation rows
                    addObligationItems(calculations, onSelectCalculation, onGetHMRCAssist, this)
                }

                // The scrollbar shares the list's state, so its thumb tracks the list's scroll
                // position.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(state),
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                )
            }
        }
    }
}

// Header row of the tax calculations table
@Composable
fun showTitleRow() {
   // After the fixed 120.dp period column the weights sum to 0.95, the same as in
   // showTaxCalculationRow; a width or weight changed here must also change there, or the headers
   // drift from their cells.
   Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically
   ) {
      Text("Period",      modifier = Modifier.width(120.dp), fontWeight = FontWeight.Bold)
      Text("Timestamp",   modifier = Modifier.weight(0.2f),  fontWeight = FontWeight.Bold)
      Text("Type",        modifier = Modifier.weight(0.15f), fontWeight = FontWeight.Bold)
      Text("Outcome",     modifier = Modifier.weight(0.1f),  fontWeight = FontWeight.Bold)
      Text("Liability",   modifier = Modifier.weight(0.1f),  fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
      Spacer(modifier = Modifier.weight(0.05f))
      Text("Action",      modifier = Modifier.weight(0.15f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
      Spacer(modifier = Modifier.weight(0.05f))
      Text("HMRC",        modifier = Modifier.weight(0.15f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
      // Stands in for the LazyColumn's 16.dp end padding, because this row sits outside the list.
      Spacer(modifier = Modifier.width(16.dp))
   }
}

// One row of the tax calculations table
@Composable
fun showTaxCalculationRow(
   calculation: TaxCalculations.Calculation,
   onSelectTaxCalculation: () -> Unit,
   onGetHMRCAssist: () -> Unit
) {
   Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically
   ) {
      // Both dates are needed; if either one is null the period cell shows a dash.
      val dateRange = if(calculation.fromDate != null && calculation.toDate != null) {
          DateFormatter.formatPeriod(calculation.fromDate!!, calculation.toDate!!)
      } else {
          "—"
      }
      Text(dateRange, modifier = Modifier.width(120.dp))

      // HMRC's GMT timestamp shown in the local time zone.
      val instantCET = DateFormatter.formatDateTime(calculation.calculationTimestamp)

      Text(instantCET, modifier = Modifier.weight(0.2f))
      Text(calculation.calculationType, modifier = Modifier.weight(0.15f))
      // Only the exact lowercase string "error" is shown in bold, so an outcome that differs only
      // in case stays in normal weight.
      Text(calculation.calculationOutcome, modifier = Modifier.weight(0.1f),
         fontWeight = if (calculation.calculationOutcome == "error")
            FontWeight.Bold
         else
            FontWeight.Normal
      )
      val liabilityText = if (calculation.liabilityAmount != null) {
         // Uses the default locale and no grouping, so 1234.567 shows as 1234.57, with that
         // locale's decimal separator.
         String.format("%.2f", calculation.liabilityAmount)
      }
      else {
         "—"
      }
      Text(liabilityText, modifier = Modifier.weight(0.1f), textAlign = TextAlign.End)
      Spacer(modifier = Modifier.weight(0.05f))
      // Only a PROCESSED outcome can change the label: intent-to-finalise gives View/Submit and
      // intent-to-amend gives View/Amend, while any other outcome or type keeps View. The button
      // calls the same select callback whatever its label.
      var buttonLabel = "View"
      if (calculation.calculationOutcome != "PROCESSED") {
         // do nothing - button label remains the same
      }
      else if (calculation.calculationType == "intent-to-finalise") {
         buttonLabel = "View/Submit"
      }
      else if (calculation.calculationType == "intent-to-amend") {
         buttonLabel = "View/Amend"
      }
      OutlinedButton(
         onClick = onSelectTaxCalculation,
         modifier = Modifier.weight(0.15f),
         border = BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
      ) {
         Text(buttonLabel)
      }

      Spacer(modifier = Modifier.weight(0.05f))
      OutlinedButton(
         onClick = onGetHMRCAssist,
         modifier = Modifier.weight(0.15f),
         border = BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
      ) {
         Text("Assist")
      }
   }
}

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
    onYearSelected: (String) -> Job
) {
    Column(
        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(32.dp)
    ) {
        // Shown only when the caller asks for it and the stored test-mode setting is active.
        if (showTestNote && SettingsStore.testModeActive) {
            Row {
                Text(
                    AnnotatedString(
                        "Note. In test mode, HMRC Tax Calculations are canned responses and do not reflect your other test mode submitted data.",
                        SpanStyle(color = AppColors.swatch12)
                    )
                )
            }
        }
        // Title and account text sit on the left, and the weighted spacer pushes the spinner and
        // trigger button to the right edge.
        Row(modifier = Modifier.fillMaxWidth()) {
            TitleMedium("Tax Calculations")
            Spacer(Modifier.width(32.dp))
            // Joins the display name and tax year with one space, for example a name followed by
            // its year.
            Text(account.displayName + " " + account.taxYear)
            Spacer(Modifier.weight(1.0f))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Spinner while busy, otherwise a placeholder of similar width
                if (isVisible(selecting)) {
                    CircularProgressIndicator(Modifier.size(24.dp).padding(horizontal = 8.dp))
                } else {
                    Spacer(Modifier.width(40.dp))
                }
                // Disabled for a supporting agent or while selecting is shown, so a new
                // calculation cannot be triggered again while one is still in progress.
                Button(
                    onClick = { selectInYear(onYearSelected, selecting) },
                    modifier = Modifier.width(320.dp),
                    enabled = !account.isSupporting && !isVisible(selecting)
                ) {
                    Text("Trigger New Tax Calculation", Modifier.padding(horizontal = 8.dp))
                }
            }
        }
        // Reaches the table's onGetHMRCAssist through onDeselect, so each row's Assist button
        // calls whatever the card passed in as onGetHMRCAssist.
        TaxCalculationTable(calculations, onSelect, onDeselect)
    }
}

// One row per calculation, each with its View and Assist actions.
private fun addObligationItems(
    calculations: List<TaxCalculations.Calculation>,
    onSelectCalculation: (TaxCalculations.Calculation) -> Unit,
    onGetHMRCAssist: (TaxCalculations.Calculation) -> Unit,
    scope: LazyListScope
) {
    // No key is given, so the list identifies rows by position. Each row's lambdas capture their
    // own calculation, so the buttons report the calculation of the row they belong to.
    scope.items(calculations) { calculation ->
        showTaxCalculationRow(calculation, { onSelectCalculation(calculation) }, { onGetHMRCAssist(calculation) })
    }
}

/**
 * Reading value during composition subscribes the caller to this state, so both the spinner and
 * the button's enabled flag recompose when it changes.
 */
private fun isVisible(state: MutableState<Boolean>): Boolean = state.value

// Shows the spinner, then asks HMRC for an in-year calculation; the spinner goes when the request ends, whatever its outcome.
internal fun selectInYear(onTrigger: (String) -> Job, selecting: MutableState<Boolean>) {
    // The flag is set before the trigger is called, so the spinner and the disabled button show at
    // once and a second click can't start another request.
    selecting.value = true
    // invokeOnCompletion also fires on failure or cancellation. If the Job has already finished,
    // the handler runs at once and the flag is cleared straight away.
    onTrigger("in-year").invokeOnCompletion { selecting.value = false }
}
