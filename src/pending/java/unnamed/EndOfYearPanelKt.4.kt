package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Card body: accounting type, periods of account and late accounting date rule,
// each next to a button that opens its dialog.
@Composable
private fun ColumnScope.businessDetailsCardContent(details: BusinessDetailExtended, showStartDialogState: MutableState<Boolean>, hasThisPeriod: Boolean, unset: String, showEndDialogState: MutableState<Boolean>, thisPeriodFrequencyText: String, showRuleDialogState: MutableState<Boolean>) {
    Column(
        Modifier
            .padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        titleLarge("Business Details")
        // Each of the three inner rows has weight 1f, so they split the card width into equal
        // thirds.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Accounting Type", fontWeight = FontWeight.Bold  )
                    val typeVal = details.accountingType
                    // A null or blank accounting type both show "Not set", so an empty string
                    // never renders as an empty label.
                    Text(typeVal?.takeUnless{ it.isBlank() } ?: "Not set",
                        textAlign = TextAlign.Center )
                }
                Spacer(Modifier.width(8.dp))
                // Always enabled: the accounting type can be changed even when hasThisPeriod is
                // false.
                Button(
                    onClick = { showStartDialog(showStartDialogState) }
                ) {
                    Text("Change")
                }
            }
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Periods of Account", fontWeight = FontWeight.Bold )
                    // The text passed as unset is shown only when hasThisPeriod is true. Without a
                    // period a dash appears instead, matching the disabled button beside it.
                    Text(if ( hasThisPeriod ) unset else "—",
                        textAlign = TextAlign.Center )
                }
                Spacer(Modifier.width(8.dp))
                // Disabled when hasThisPeriod is false, so the end dialog can only be opened once
                // a period exists.
                Button(
                    onClick = { showEndDialog(showEndDialogState) },
                    enabled = hasThisPeriod
                ) {
                    Text("Change")
                }
            }
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Late Ac. Date Rule", fontWeight = FontWeight.Bold)
                    Text(if(hasThisPeriod) thisPeriodFrequencyText else "—",
                        textAlign = TextAlign.Center)
                }
                Spacer(Modifier.width(8.dp))
                // Gated on hasThisPeriod like the periods button, so the rule dialog never opens
                // without a period.
                Button(
                    onClick = { showRuleDialog(showRuleDialogState) },
                    enabled = hasThisPeriod
                ) {
                    Text("Change")
                }
            }
        }
    }
}
