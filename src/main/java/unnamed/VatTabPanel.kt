/*
 * Shows the active account's VAT data: registration details, obligations, liabilities, payments
 * and late payment penalties. An effect keyed on the account loads everything once at start and
 * again on each refreshSignal emission. Obligations come from appModel.vatState; the other lists
 * are kept as local nullable Results, where null means not loaded yet. vatSection turns each list
 * into its title followed by a loading line, HMRC's error, a none line or one item per row.
 * Choosing an obligation or a penalty sets local state that opens ProcessVatReturnDialog or
 * PenaltyFinancialDetailsDialog, and dismissing either dialog clears that state.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.onStart
import uk.co.norviria.pcmtd.data.VatCustomerInfo
import uk.co.norviria.pcmtd.data.VatFinancialDetails
import uk.co.norviria.pcmtd.data.VatLiabilities
import uk.co.norviria.pcmtd.data.VatObligations
import uk.co.norviria.pcmtd.data.VatPayments
import uk.co.norviria.pcmtd.data.VatPenalties
import uk.co.norviria.pcmtd.data.VatPenalties.LatePaymentPenalty.VatPenaltyDetail

/**
 * Null gives an empty string; otherwise pounds with grouping and two decimals, for example 1234.5
 * gives "£1,234.50", with separators following the default locale.
 */
private fun money(amount: Double?) = amount?.let { "£%,.2f".format(it) } ?: ""

/** A section's title, then its rows, HMRC's failure, or a line saying there are none. */
private fun <T> LazyListScope.vatSection(title: String, result: Result<List<T>>?, none: String, row: @Composable (T) -> Unit) {
    item { Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary) }
    // Checked in order: null is still loading, a failure shows its message (blank if it has none),
    // and a success with no rows shows the none text.
    val error = result?.exceptionOrNull()
    val rows = result?.getOrNull()
    when {
        result == null -> item { Text("Loading...") }
        error != null -> item { Text(error.message.orEmpty(), color = MaterialTheme.colorScheme.error) }
        rows.isNullOrEmpty() -> item { Text(none) }
        else -> items(rows) { row(it) }
    }
}

@Composable
private fun VatCells(vararg cells: String) {
    // Each cell has a fixed width of 200 dp, so columns line up across rows; longer text wraps
    // within its cell.
    Row(verticalAlignment = Alignment.CenterVertically) { cells.forEach { Text(it, Modifier.width(200.dp)) } }
}

/**
 * The VAT tab: the account's VAT registration, obligations (each opens its return), liabilities,
 * payments and penalties (each with HMRC's financial details), read again on each refresh.
 */
@Composable
fun VatTabPanel(appModel: AppModel) {
    val account by appModel.activeAccount().collectAsState()
    val vatState by appModel.vatState.collectAsState()
    var customer by remember { mutableStateOf<Result<VatCustomerInfo>?>(null) }
    var liabilities by remember { mutableStateOf<Result<VatLiabilities>?>(null) }
    var payments by remember { mutableStateOf<Result<VatPayments>?>(null) }
    var penalties by remember { mutableStateOf<Result<VatPenalties>?>(null) }
    var selected by remember { mutableStateOf<VatObligations.VatObligation?>(null) }
    var penalty by remember { mutableStateOf<VatPenaltyDetail?>(null) }

    // Restarts when the account changes; an account without a VRN loads nothing, and the list
    // shows the no-registration line instead.
    LaunchedEffect(account) {
        if (account?.vrn.isNullOrBlank()) return@LaunchedEffect
        // onStart emits once so the first load runs without waiting for a signal. The loads then
        // run one after another, each assignment recomposing as it arrives, and collect only ends
        // when the effect is cancelled.
        appModel.refreshSignal.onStart { emit(Unit) }.collect {
            appModel.refreshVatState()
            customer = appModel.fetchVatCustomerInfo()
            liabilities = appModel.fetchVatLiabilities()
            payments = appModel.fetchVatPayments()
            penalties = appModel.fetchVatPenalties()
        }
    }

    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (appModel.testMode()) item(content = VatTabPanelSingletons.Note)
        // Returning ends the list after the test-mode note and this line.
        if (account?.vrn.isNullOrBlank()) {
            item { Text("This account has no VAT registration number") }
            return@LazyColumn
        }
        item {
            // Loading or a failure leaves only the VRN line; the registration and flat-rate lines
            // need a loaded result.
            val info = customer?.getOrNull()
            Column {
                Text("VAT registration number ${account?.vrn}")
                info?.let { Text("Registered ${DateFormatter.formatDate(it.regDate)}") }
                info?.flatRateScheme?.let { Text("Flat Rate Scheme from ${DateFormatter.formatDate(it.startDate)}: ${it.categoryDescription}") }
            }
        }
        // Obligations are always wrapped as a success, so this section shows Loading while
        // vatState or vatObs is null and never shows an error line.
        vatSection("Obligations", vatState?.vatObs?.let { Result.success(it.obligations.sortedWith(VatObligationDueComparator())) },
            "HMRC holds no obligations for the last year") { o ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                VatCells(o.period, "Due by ${o.dueBy}", o.statusDescription)
                // Both labels set selected, which opens the same return dialog.
                TextButton(onClick = { selected = o }) { Text(if (o.fulfilled) "View return" else "Prepare return") }
            }
        }
        // map keeps a failure as it is and sorts the rows only on success.
        vatSection("Liabilities", liabilities?.map { it.liabilities.sortedWith(VatLiabilityDueComparator()) }, "No liabilities") { l ->
            VatCells(l.period, l.type, money(l.originalAmount), "Outstanding ${money(l.outstandingAmount)}",
                l.due?.let { "Due ${DateFormatter.formatDate(it)}" }.orEmpty())
        }
        vatSection("Payments", payments?.map { it.payments.sortedWith(VatPaymentReceivedComparator()) }, "No payments") { p ->
            VatCells(money(p.amount), p.received?.let { "Received ${DateFormatter.formatDate(it)}" }.orEmpty())
        }
        // A response without a late payment penalty part, or without details, gives an empty list
        // and "No penalties".
        vatSection("Late payment penalties", penalties?.map { it.latePaymentPenalty?.details.orEmpty() }, "No penalties") { d ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                VatCells(d.penaltyCategory.orEmpty(), d.penaltyStatus.orEmpty(), "Outstanding ${money(d.penaltyAmountOutstanding)}",
                    d.penaltyChargeDueDate?.let { "Due ${DateFormatter.formatDate(it)}" }.orEmpty())
                Button(onClick = { penalty = d }, content = VatTabPanelSingletons.Details)
            }
        }
    }

    // The dialogs are composed after the list, and each dismissal clears the state that opened it.
    selected?.let { ProcessVatReturnDialog(appModel, it) { selected = null } }
    penalty?.let { PenaltyFinancialDetailsDialog(appModel, it) { penalty = null } }
}

/** HMRC's financial details of a late payment penalty. */
@Composable
private fun PenaltyFinancialDetailsDialog(appModel: AppModel, penalty: VatPenaltyDetail, onDismiss: () -> Unit) {
    // Keyed on the penalty, so choosing another one resets to null and shows Loading instead of
    // the previous penalty's details.
    var details by remember(penalty) { mutableStateOf<Result<VatFinancialDetails>?>(null) }
    LaunchedEffect(penalty) { details = appModel.fetchVatPenaltyDetails(penalty) }
    showAppDialog(
        title = "Penalty Financial Details",
        titleContent = VatTabPanelSingletons.PenaltyFinancialDetails,
        onDismiss = onDismiss,
        actions = { Button(onClick = onDismiss, content = VatTabPanelSingletons.Close) },
    ) {
        // Copied to a local val so the delegated state can be smart-cast in the checks below.
        val result = details
        val found = result?.getOrNull()
        when {
            result == null -> Text("Loading...")
            // The result type holds a non-null value, so a null here on a non-null result means
            // the fetch failed.
            found == null -> Text(result.exceptionOrNull()?.message.orEmpty(), color = MaterialTheme.colorScheme.error)
            else -> {
                found.totalisations?.let {
                    Text("Overdue ${money(it.totalOverdue)}, not yet due ${money(it.totalNotYetDue)}, balance ${money(it.totalBalance)}")
                }
                // Each document prints its totals, then its line items indented by two spaces,
                // with a blank date wherever HMRC sent none.
                found.documentDetails.orEmpty().forEach { doc ->
                    Text("Issued ${doc.issueDate?.let(DateFormatter::formatDate).orEmpty()}: total ${money(doc.documentTotalAmount)}, " +
                        "cleared ${money(doc.documentClearedAmount)}, outstanding ${money(doc.documentOutstandingAmount)}")
                    doc.lineItemDetails.orEmpty().forEach { line ->
                        Text("  ${line.chargeDescription.orEmpty()} ${DateFormatter.formatPeriod(line.periodFromDate, line.periodToDate)}: " +
                            "${money(line.amount)} due ${line.netDueDate?.let(DateFormatter::formatDate).orEmpty()}")
                    }
                }
            }
        }
    }
}
