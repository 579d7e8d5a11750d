package unnamed

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import uk.co.norviria.pcmtd.data.IEReturnDetail
import uk.co.norviria.pcmtd.data.VatObligations

// The cells of the Home tab's HMRC account table (UIWidgets.buildRows); colours come as Color values.

private fun color(value: Long) = Color(value.toULong())

/** Due within a week. */
fun urgentColor(): Long = AppColors.swatch9.value.toLong()

/** Due within 38 days, with the period ended. */
fun upcomingColor(): Long = AppColors.swatch8.value.toLong()

/** A fulfilled VAT obligation: its period and when it was received. */
@Composable
fun VatObligationCell(obligation: VatObligations.VatObligation, color: Long) {
    Column {
        Text(obligation.period, color = color(color), style = MaterialTheme.typography.bodySmall)
        Text(obligation.statusDescription, color = color(color), style = MaterialTheme.typography.bodySmall)
    }
}

/** An open VAT obligation: its period and due date, in the colour of its urgency. */
@Composable
fun VatObligationDueCell(obligation: VatObligations.VatObligation, color: Long) {
    Column {
        Text(obligation.period, color = color(color), style = MaterialTheme.typography.bodySmall)
        Text("Due by ${obligation.dueBy}", color = color(color), style = MaterialTheme.typography.bodySmall)
    }
}

/** An Income Tax quarterly obligation: its quarter, period and state. */
@Composable
fun ObligationDetailCell(detail: IEReturnDetail, color: Long) {
    Column {
        Text("${detail.description}: ${detail.period}", color = color(color), style = MaterialTheme.typography.bodySmall)
        Text(detail.state, color = color(color), style = MaterialTheme.typography.bodySmall)
    }
}

/** A row's label that opens [section]'s tab. */
@Composable
fun ObligationLabelButton(onSelect: ((NavSection) -> Unit)?, section: NavSection, label: String, color: Long) {
    TextButton(onClick = { onSelect?.invoke(section) }) { Text(label, color = color(color)) }
}

/** A row's label. */
@Composable
fun PlainLabelText(label: String, color: Long) {
    Text(label, color = color(color))
}
