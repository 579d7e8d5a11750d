/*
 * Renders a card listing income and expenditure quarterly obligations as a table.
 * IEObligationsPanel wraps IEObligationTable, which draws a header row and then either the invalid
 * reason, an empty message or one IEObligationRow per detail. Whether onMakeQuartersChoice is null
 * sets the Action column width in both the header and every row, which keeps them aligned. Each
 * row styles its text by urgency and hands its own detail back through onPrepareSubmission when
 * its button is pressed.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import unnamed.DateFormatter.Companion.toInstantOrNull
import uk.co.norviria.pcmtd.data.BusinessDetail
import uk.co.norviria.pcmtd.data.IEReturnDetail

@Composable
fun IEObligationsPanel(
    ieReturnDetails: List<IEReturnDetail>,
    businessDetail: BusinessDetail?,
    onMakeQuartersChoice: (() -> Unit)?,
    onPrepareSubmission: (IEReturnDetail) -> Unit,
    invalidReason: String? = null
) {
    Card(modifier = androidx.compose.ui.Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)) {
        Column(modifier = androidx.compose.ui.Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            TitleLarge("Income and Expenditure Quarterly Updates")
            IEObligationTable(ieReturnDetails, invalidReason, businessDetail, onMakeQuartersChoice, onPrepareSubmission)
        }
    }
}

@Composable
fun IEObligationTable(ieReturnDetails: List<IEReturnDetail>, invalidReason: String?, businessDetail: BusinessDetail?, onMakeQuartersChoice: (() -> Unit)?, onPrepareSubmission: (IEReturnDetail) -> Unit) {
    Box(modifier = androidx.compose.ui.Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Column(modifier = androidx.compose.ui.Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            IEObligationTitleRow(onMakeQuartersChoice != null)
            // invalidReason wins over the list: when it is set, no rows are drawn even if
            // ieReturnDetails has entries.
            when {
                invalidReason != null -> Text(invalidReason)
                ieReturnDetails.isEmpty() -> Text("No current obligations.")
                else -> for (detail in ieReturnDetails) {
                    IEObligationRow(detail, businessDetail, onMakeQuartersChoice, onPrepareSubmission)
                }
            }
        }
    }
}

@Composable
fun IEObligationTitleRow(isMakeQuartersChoice: Boolean) {
    // 424dp holds the two 200dp buttons plus the 24dp spacer drawn in IEObligationRow, and 200dp
    // holds the submission button alone. This must match buttonColumnWidth there or the header and
    // rows misalign.
    val buttonColumnWidth = if (isMakeQuartersChoice) 424.dp else 200.dp
    Row(modifier = androidx.compose.ui.Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text("Period", modifier = androidx.compose.ui.Modifier.weight(0.2f), fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
        Text("Description", modifier = androidx.compose.ui.Modifier.weight(0.2f), fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
        Text("Status", modifier = androidx.compose.ui.Modifier.weight(0.2f), fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
        Text("Action", modifier = androidx.compose.ui.Modifier.width(buttonColumnWidth), fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

@Composable
fun IEObligationRow(
    ieReturnDetail: IEReturnDetail,
    businessDetail: BusinessDetail?,
    onMakeQuartersChoice: (() -> Unit)?,
    onPrepareSubmission: (IEReturnDetail) -> Unit
) {
    val days = ieReturnDetail.dueInDays
    // A period counts as ended when daysUntil on its end date gives zero or less. This flag only
    // matters for the 8 to 38 day band below.
    val ended = DateFormatter.daysUntil(ieReturnDetail.periodEndIso) <= 0
    // Cases are tried in order and the first match wins. A dueInDays of 0 or less gives the error
    // colour, 1 to 7 gives swatch9, and 8 to 38 gives swatch8 only once the period has ended. For
    // example, dueInDays 20 with the period end still ahead falls through to normal weight.
    val (fWeight, fColor) = when {
        days <= 0       -> FontWeight.Bold to androidx.compose.material3.MaterialTheme.colorScheme.error
        days <= 7       -> FontWeight.Bold to AppColors.swatch9
        days <= 38 && ended  -> FontWeight.Bold to AppColors.swatch8
        else            -> FontWeight.Normal to androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
    }
    val buttonColumnWidth = if (onMakeQuartersChoice != null) 424.dp else 200.dp
    // Takes the day of month of the period end in the system time zone, using 6 when the string
    // does not parse. Because && binds tighter than ||, a day from 1 to 5 enables the button only
    // for STANDARD, and a day of 6 or later enables it only for CALENDAR. For example, a period
    // ending on the 5th is enabled for STANDARD only, and a null businessDetail always enables it.
    val sunday = ieReturnDetail.periodEndIso.toInstantOrNull()?.toLocalDateTime(TimeZone.currentSystemDefault())?.day ?: 6
    // Submission is only enabled when the period end day fits the business's reporting basis
    val enabledButton = businessDetail == null ||
            sunday >  5 && businessDetail.reportingType == ReportingBasis.CALENDAR ||
            sunday <  6 && businessDetail.reportingType == ReportingBasis.STANDARD
    Row(modifier = androidx.compose.ui.Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(ieReturnDetail.period, modifier = androidx.compose.ui.Modifier.weight(0.2f), color = fColor, fontWeight = fWeight)
        Text(ieReturnDetail.description, modifier = androidx.compose.ui.Modifier.weight(0.2f), color = fColor, fontWeight = fWeight)
        Text(ieReturnDetail.state, modifier = androidx.compose.ui.Modifier.weight(0.2f), color = fColor, fontWeight = fWeight)
        Row(modifier = androidx.compose.ui.Modifier.width(buttonColumnWidth), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // A non-null callback adds the quarters button before the submission button in every
            // row, not just once.
            if (onMakeQuartersChoice != null) {
                Button(onClick = onMakeQuartersChoice, modifier = androidx.compose.ui.Modifier.width(200.dp)) {
                    Text("Make Quarters choice")
                }
                Spacer(modifier = androidx.compose.ui.Modifier.width(24.dp))
            }
            // The lambda captures this row's detail so the caller learns which obligation was
            // chosen. The label depends on isOpen().
            Button(onClick = { onPrepareSubmission(ieReturnDetail) }, modifier = androidx.compose.ui.Modifier.width(200.dp), enabled = enabledButton) {
                Text(if (ieReturnDetail.isOpen()) "Prepare" else "View / Amend")
            }
        }
    }
}
