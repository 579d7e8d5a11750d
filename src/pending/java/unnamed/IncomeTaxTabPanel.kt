package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter2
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

/**
 * Wraps the calculations content in an elevated full-width card.
 */
@Composable
fun TaxCalculationsCard(activeAccount: ActiveAccount,
                        isTestMode: Boolean,
                        taxCalculations: List<TaxCalculations.Calculation>,
                        onTriggerTaxCalculation: (String) -> Unit,
                        onSelectTaxCalculation: (TaxCalculations.Calculation) -> Unit,
                        onGetHMRCAssist: (TaxCalculations.Calculation) -> Unit) {
    // Keyed on the list, so the flag goes back to false whenever a different calculations list is
    // passed in, such as when new results arrive.
    val showProgressIndicator = remember(taxCalculations) { mutableStateOf(false) }

    Card(modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 4.dp
        )) {
        TaxCalculationsCardContent(isTestMode, taxCalculations, onSelectTaxCalculation, onGetHMRCAssist,
            activeAccount, showProgressIndicator, onTriggerTaxCalculation)
    }
}

@Composable
fun TaxCalculationTable(calculations: List<TaxCalculations.Calculation>,
                        onSelectCalculation: (TaxCalculations.Calculation) -> Unit,
                        onGetHMRCAssist: (TaxCalculations.Calculation) -> Unit) {
    // An empty list shows only this message, with no title row or scrollbar.
    if (calculations.isEmpty()) {
        Text("No tax calculations present", fontSize = 18.sp)
    } else {
        val state = rememberLazyListState()

        Column(modifier = Modifier.fillMaxWidth()) {
            // Draw the title row
            showTitleRow()

            // Draw the data rows
            Box(modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart) {
                // The end padding keeps row content out from under the scrollbar, which is drawn
                // over the list's right edge in the same Box.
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

                // Shares the list's state so the thumb follows the LazyColumn's scroll position
                // and dragging it scrolls the rows.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter2(state),
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                )
            }
        }
    }
}
