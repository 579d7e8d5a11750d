package unnamed

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcmtd.data.TaxCalculations

// Header row of the tax calculations table
@Composable
fun showTitleRow() {
   Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically
   ) {
      Text("Period",      modifier = Modifier.width(120.dp), fontWeight = FontWeight.Bold)
      // These weights and the 120.dp Period width must stay equal to those in
      // showTaxCalculationRow, or the header will not line up over the row columns.
      Text("Timestamp",   modifier = Modifier.weight(0.2f),  fontWeight = FontWeight.Bold)
      Text("Type",        modifier = Modifier.weight(0.15f), fontWeight = FontWeight.Bold)
      Text("Outcome",     modifier = Modifier.weight(0.1f),  fontWeight = FontWeight.Bold)
      Text("Liability",   modifier = Modifier.weight(0.1f),  fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
      Spacer(modifier = Modifier.weight(0.05f))
      Text("Action",      modifier = Modifier.weight(0.15f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
      Spacer(modifier = Modifier.weight(0.05f))
      Text("HMRC",        modifier = Modifier.weight(0.15f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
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
      // If either end of the period is null, a dash is shown.
      val dateRange = if(calculation.fromDate != null && calculation.toDate != null) {
          // Smart casts don't apply to these properties, so !! is needed even after the null
          // check.
          DateFormatter.fmtDateRange(calculation.fromDate!!, calculation.toDate!!)
      } else {
          "—"
      }
      Text(dateRange, modifier = Modifier.width(120.dp))

      val instantGMT = DateFormatter.parseIso8601GMToLocalDate(calculation.calculationTimestamp)
      val instantCET = DateFormatter.fmtLocalDate(instantGMT)

      Text(instantCET, modifier = Modifier.weight(0.2f))
      Text(calculation.calculationType, modifier = Modifier.weight(0.15f))
      // Bold applies only on an exact, case-sensitive match with "error".
      Text(calculation.calculationOutcome, modifier = Modifier.weight(0.1f),
         fontWeight = if (calculation.calculationOutcome == "error")
            FontWeight.Bold
         else
            FontWeight.Normal
      )
      val liabilityText = if (calculation.liabilityAmount != null) {
         // Two decimals in the default locale, so 1234.5 shows as "1234.50", or "1234,50" where
         // comma is the decimal separator.
         String.format("%.2f", calculation.liabilityAmount)
      }
      else {
         "—"
      }
      Text(liabilityText, modifier = Modifier.weight(0.1f), textAlign = TextAlign.End)
      Spacer(modifier = Modifier.weight(0.05f))
      var buttonLabel = "View"
      // Only a PROCESSED outcome changes the label. Any other outcome, or another type, keeps
      // "View". The button calls onSelectTaxCalculation whatever the label.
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
