/*
 * Composables that draw the final-declaration section inside an elevated, full-width Material
 * card. FinalObligationsCard opens the card and hands its column scope to
 * renderFinalObligationsCard, which adds a bold title, the obligation table and, when any final
 * calculations exist, a calculation table. FinalObligationTable shows a loading row while the
 * obligation is null and otherwise one row of details with an action button. Every user action
 * leaves through the caller's callbacks, and no state is kept here.
 */
package uk.co.norviria.pcmtd.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcmtd.data.FinalDeclarationObligation
import uk.co.norviria.pcmtd.data.TaxCalculations
import unnamed.FinalObligationsTitleRow

@Composable
fun FinalObligationsCard(
    obligation: FinalDeclarationObligation?,
    finalCalculations: List<TaxCalculations.Calculation>,
    onSelectTaxCalculation: (TaxCalculations.Calculation)->Unit,
    onGetHMRCAssist: (TaxCalculations.Calculation)->Unit,
    onTailorReturn: (FinalDeclarationObligation)->Unit
){
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ){
        // Arguments are passed by position in the helper's own order, which differs from this
        // function's: onTailorReturn comes second, so a reorder of either parameter list must be
        // mirrored here.
        renderFinalObligationsCard(obligation,onTailorReturn,finalCalculations,onSelectTaxCalculation,onGetHMRCAssist,this)
    }
}

@Composable
private fun ColumnScope.renderFinalObligationsCard(
    obligation: FinalDeclarationObligation?,
    onTailorReturn: (FinalDeclarationObligation) -> Unit,
    finalCalculations: List<TaxCalculations.Calculation>,
    onSelectTaxCalculation: (TaxCalculations.Calculation) -> Unit,
    onGetHMRCAssist: (TaxCalculations.Calculation) -> Unit,
    scope: ColumnScope
) {
    Column(modifier = Modifier.padding(16.dp)){
        Text(text = "Final Declarations", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),modifier = Modifier.padding(bottom = 8.dp))

        // The obligation is passed through even when null, so the loading row appears above any
        // calculations already available.
        FinalObligationTable(obligation,onTailorReturn)
        // The final calculations (intent to finalise or amend), each opened to view, submit or amend.
        if (finalCalculations.isNotEmpty()) unnamed.TaxCalculationTable(finalCalculations, onSelectTaxCalculation, onGetHMRCAssist)
    }

}

@Composable
fun FinalObligationTable(fdObligation: FinalDeclarationObligation?, onTailorReturn: (FinalDeclarationObligation) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {

        // A null obligation is the only loading signal here: the header and data row appear only
        // after it is set.
        if (fdObligation == null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = "Loading Final Obligations...", fontSize = 18.sp)
                Spacer(modifier = Modifier.width(8.dp))
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            }
        } else {
            FinalObligationsTitleRow()

            Row(modifier = Modifier.fillMaxWidth(),verticalAlignment = Alignment.CenterVertically) {

                // The three text cells share weight .2f each, so they split equally whatever width
                // is left after the fixed 200dp button.
                Text(modifier = Modifier.weight(.2f),text = fdObligation.taxYear)
                Text(modifier = Modifier.weight(.2f),text = fdObligation.dueBy)
                Text(modifier = Modifier.weight(.2f),text = if (fdObligation.fulfilled) "Fulfilled" else "Open")
                // Both labels fire the same onTailorReturn with the whole obligation, so the
                // handler must check fulfilled itself to tell viewing from tailoring.
                val buttonLabel = if (fdObligation.fulfilled) "View / Amend" else "Tailor Return"
                Button(
                    onClick = { onTailorReturn(fdObligation) },
                    modifier = Modifier.width(200.dp)
                ) {
                    Text(text = buttonLabel)
                }
            }


        }

    }
}
