/*
 * Shows a card that summarises a Self Assessment account from a BalanceState, and a large dialog
 * that lists its charges, payments or penalties. SelfAssessmentAccountCard keeps the selected
 * LedgerEntryType in a remembered MutableState. The tab buttons in cardContent set it through
 * selectTab, a non-null value opens SADetailDialog, and dismissing the dialog resets it to null
 * through clearTab. detailDialogContent takes the Result for the chosen view and either shows its
 * error or passes its records to a table builder. Each builder turns every record into a row of
 * StyledText for the shared SATable, and missing amounts, dates and text are shown as "-".
 */
package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import uk.co.norviria.pcmtd.data.ItsaPenalties
import uk.co.norviria.pcmtd.data.SABalanceAndTransactions
import uk.co.norviria.pcmtd.data.SAPayments

/**
 * Returns 170 for a Loaded state and 110 for everything else, including a null state.
 */
fun cardHeight(accountState: BalanceState?): Int {
    return if (accountState is BalanceState.Loaded) 170 else 110
}

/**
 * Gives the count shown on each tab button. A failed or empty Result counts as 0, and penalties
 * add both lists, so 2 late submissions and 1 late payment count as 3.
 */
private fun BalanceState.Loaded.countItems(view: LedgerEntryType): Int = when (view) {
    LedgerEntryType.CHARGES -> balance.getOrNull()?.documentList?.size ?: 0
    LedgerEntryType.PAYMENTS -> payments.getOrNull()?.paymentList?.size ?: 0
    LedgerEntryType.PENALTIES -> penalties.getOrNull()?.let { it.lateSubmissionList.size + it.latePaymentList.size } ?: 0
}

@Composable
fun SelfAssessmentAccountCard(
    isTestMode: Boolean,
    saAccountState: BalanceState?,
    onRefresh: () -> Unit,
    onShowCodingOut: () -> Unit
) {
    // A null value means no dialog is open. remember keeps the selection across recompositions.
    val tabState = remember { mutableStateOf<LedgerEntryType?>(null) }
    val dialogTab = readTab(tabState)
    // The safe cast gives null both for a null state and for NotAvailable.
    val loadedState = saAccountState as? BalanceState.Loaded
    // If the state stops being Loaded while a tab is selected, the dialog is not shown but the
    // selection is kept. The dialog therefore comes back as soon as a Loaded state arrives again.
    if (dialogTab != null) {
        loadedState?.let {
            SADetailDialog(it, dialogTab) { clearTab(tabState) }
        }
    }
    // A 403 on the balance call means API access has not been granted yet
    val hasForbidden = !isTestMode && loadedState?.balance?.exceptionOrNull()?.message?.contains("403") == true
    // hasForbidden is always false in test mode, so there the tab and Coding Out buttons depend
    // only on the state being Loaded.
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        // cardContent is a ColumnScope extension because the content lambda of Card runs in a
        // ColumnScope.
        cardContent(saAccountState, isTestMode, onShowCodingOut, hasForbidden, onRefresh, tabState)
    }
}

@Composable
private fun SADetailDialog(
    state: BalanceState.Loaded,
    view: LedgerEntryType,
    onDismiss: () -> Unit
) {
    // The dialog is fixed at 1200 by 600 dp, and its title uses the label of the selected view.
    // onDismiss is passed straight through, which is how the dialog clears the tab selection.
    showAppDialog(
        title = "Self Assessment ${view.label}",
        width = 1200.dp,
        height = 600.dp,
        onDismiss = onDismiss,
        content = { detailDialogContent(view, state) }
    )
}

@Composable
private fun SAErrorText(what: String, error: Throwable) {
    // Uses the throwable's string form when it has no message. The text is capped at three lines
    // with an ellipsis.
    Text(
        text = "Failed to get Self Assessment $what: ${error.message ?: error}",
        color = MaterialTheme.colorScheme.error,
        maxLines = 3,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
private fun SABalanceSummary(details: SABalanceAndTransactions.BalanceDetails) {
    // A null overdue amount counts as 0 only when choosing the colour. The raw value is still
    // passed on, so the figure itself shows "-".
    val overdue = details.overdueAmount ?: 0.0
    // Five items with equal weight, so each takes a fifth of the row width.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Absolute.spacedBy(24.dp)
    ) {
        SABalanceItem(
            label = "Overdue",
            value = details.overdueAmount,
            subtext = details.earliestPaymentDateOverdue?.let { "since ${DateFormatter.formatDate(it)}" },
            modifier = Modifier.weight(1f),
            valueColor = if (overdue > 0.0) MaterialTheme.colorScheme.error else Color.Unspecified
        )
        SABalanceItem(
            label = "Due now",
            value = details.payableAmount,
            subtext = details.payableDueDate?.let { "by ${DateFormatter.formatDate(it)}" },
            modifier = Modifier.weight(1f)
        )
        SABalanceItem(
            label = "Not yet due",
            value = details.pendingChargeDueAmount,
            subtext = details.pendingChargeDueDate?.let { "by ${DateFormatter.formatDate(it)}" },
            modifier = Modifier.weight(1f)
        )
        SABalanceItem(
            label = "Total balance",
            value = details.totalBalance,
            subtext = null,
            modifier = Modifier.weight(1f)
        )
        SABalanceItem(
            label = "Available credit",
            value = details.availableCredit,
            subtext = null,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun SABalanceItem(
    label: String,
    value: Double?,
    subtext: String?,
    modifier: Modifier = Modifier,
    valueColor: Color = Color.Unspecified
) {
    Column(modifier = modifier) {
        Text(text = label, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            text = formatCurrency(value),
            color = valueColor,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
        // An absent subtext becomes an empty Text, so every item keeps three lines and the figures
        // stay level across the row.
        Text(
            text = subtext ?: "",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
private fun SATable(
    columns: List<TableColumn>,
    rows: List<List<StyledText>>,
    emptyText: String
) {
    // With no rows, only emptyText is drawn, with no header or divider.
    if (rows.isEmpty()) {
        Text(emptyText)
        return
    }
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The 12 dp end padding matches the padding of the scrolling rows, so header cells line up
        // with the data columns and leave room for the scrollbar.
        Row(
            modifier = Modifier.fillMaxWidth().padding(end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            columns.forEach { column ->
                Text(
                    text = column.title,
                    modifier = Modifier.weight(column.weight),
                    fontWeight = FontWeight.Bold,
                    textAlign = column.align
                )
            }
        }
        HorizontalDivider()
        val scrollState = rememberScrollState()
        // weight(1f) gives the Box whatever height is left after the header. Only the rows scroll
        // and the header stays in place.
        Box(modifier = Modifier.weight(1f)) {
            Column(modifier = Modifier.verticalScroll(scrollState).padding(end = 12.dp)) {
                rows.forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth().height(28.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Each cell takes its weight and alignment from columns at the same index,
                        // so no row may have more cells than there are columns.
                        row.forEachIndexed { index, cell ->
                            Text(
                                text = cell.text,
                                modifier = Modifier.weight(columns[index].weight),
                                color = cell.color,
                                fontWeight = if (cell.bold) FontWeight.Bold else FontWeight.Normal,
                                textAlign = columns[index].align,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
            // The scrollbar sits at the end edge, over the 12 dp padding, and spans the full
            // height of the Box.
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(scrollState),
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
            )
        }
    }
}

@Composable
private fun SAChargesTable(charges: List<SABalanceAndTransactions.DocumentDetail>) {
    val errorColor = MaterialTheme.colorScheme.error
    // These six weights add up to 1.0.
    val columns = listOf(
        TableColumn("Tax Year", 0.12f),
        TableColumn("Charge", 0.30f),
        TableColumn("Due", 0.18f, TextAlign.Center),
        TableColumn("Original", 0.13f, TextAlign.End),
        TableColumn("Outstanding", 0.14f, TextAlign.End),
        TableColumn("Interest", 0.13f, TextAlign.End)
    )
    // Sorts by the due date as a string, so charges with no date (treated as "") come first. The
    // order is chronological only if the date strings sort that way as text.
    val rows = charges.sortedBy { it.documentDueDate ?: "" }.map { detail ->
        val outstanding = detail.outstandingAmount ?: 0.0
        // A charge is overdue only when something is still outstanding and daysUntil gives a
        // negative value for its due date. A charge with a past due date but 0 outstanding is not
        // shown in red, and one with no due date is never overdue.
        val overdue = outstanding > 0.0 && (detail.documentDueDate?.let { DateFormatter.daysUntil(it) < 0 } ?: false)
        // Prefers the outstanding interest and falls back to the accruing amount. With no late
        // payment interest block the cell shows "-".
        val interest = detail.latePaymentInterest?.let { it.interestOutstandingAmount ?: it.accruingInterestAmount }
        val descriptionBuilder = StringBuilder()
        descriptionBuilder.append(detail.description)
        // Both tags can be added, giving "description (estimate) (coded out)".
        if (detail.isChargeEstimate == true) descriptionBuilder.append(" (estimate)")
        if (detail.isCodedOut == true) descriptionBuilder.append(" (coded out)")
        listOf(
            StyledText(detail.taxYear ?: "-"),
            StyledText(descriptionBuilder.toString()),
            StyledText(formatDate(detail.documentDueDate), color = if (overdue) errorColor else Color.Unspecified),
            StyledText(formatCurrency(detail.originalAmount)),
            StyledText(formatCurrency(detail.outstandingAmount), bold = outstanding > 0.0),
            StyledText(formatCurrency(interest))
        )
    }
    SATable(columns, rows, "No outstanding charges")
}

@Composable
private fun SAPaymentsTable(payments: List<SAPayments.Payment>) {
    // These five weights add up to 1.0.
    val columns = listOf(
        TableColumn("Date", 0.16f),
        TableColumn("Reference", 0.16f),
        TableColumn("Method", 0.10f),
        TableColumn("Amount", 0.14f, TextAlign.End),
        TableColumn("Allocated To", 0.44f)
    )
    // Newest payments come first, comparing dates as text. Payments with no date sort last.
    val rows = payments.sortedByDescending { it.transactionDate ?: "" }.map { payment ->
        val allocation = payment.allocationList.mapNotNull { it.description }
            .distinct()
            .joinToString(", ")
        // Null descriptions are dropped and repeats appear once. When nothing is left, the cell
        // reads "Unallocated".
        val allocationShown = allocation.ifBlank { "Unallocated" }
        listOf(
            StyledText(formatDate(payment.transactionDate)),
            StyledText(payment.paymentReference ?: "-"),
            StyledText(payment.paymentMethod ?: "-"),
            StyledText(formatCurrency(payment.paymentAmount), bold = true),
            StyledText(allocationShown)
        )
    }
    SATable(columns, rows, "No payments in the last 2 years")
}

@Composable
private fun SAPenaltiesView(penalties: ItsaPenalties?) {
    val summary = penalties?.lateSubmissionPenalty?.summary
    val totalisations = penalties?.totalisations
    // Each part is null when its data is missing, and penalty totals count only when above zero.
    // For example, 2 active points with a threshold of 4 give "Late submission points: 2 of 4".
    val summaryParts = listOf(
        summary?.activePenaltyPoints?.let { points -> "Late submission points: $points" + (summary.regimeThreshold?.let { " of $it" } ?: "") },
        summary?.periodOfComplianceAchievement?.let { "compliance period ends ${DateFormatter.formatDate(it)}" },
        totalisations?.latePaymentPenaltyPostedTotal?.takeIf { it > 0.0 }?.let { "late payment penalties ${formatCurrency(it)}" },
        totalisations?.latePaymentPenaltyEstimateTotal?.takeIf { it > 0.0 }?.let { "estimated ${formatCurrency(it)} accruing" }
    )
    // Parts are joined with a middle dot. When every part is null the text is blank and no summary
    // line is drawn.
    val summaryText = summaryParts.filterNotNull().joinToString(" · ")
    if (summaryText.isNotBlank()) {
        // The summary turns red once the active points reach the threshold, for example 4 points
        // of 4. It needs both values to be present.
        val atThreshold = summary?.activePenaltyPoints != null && summary.regimeThreshold != null && summary.activePenaltyPoints >= summary.regimeThreshold
        Text(
            text = summaryText,
            color = if (atThreshold) MaterialTheme.colorScheme.error else Color.Unspecified
        )
    }
    // These weights add up to 0.95. Row weights share space in proportion to one another, so the
    // row is still filled.
    val columns = listOf(
        TableColumn("Penalty", 0.18f),
        TableColumn("Period", 0.20f),
        TableColumn("Status", 0.20f),
        TableColumn("Amount", 0.10f, TextAlign.End),
        TableColumn("Outstanding", 0.12f, TextAlign.End),
        TableColumn("Due", 0.15f, TextAlign.Center)
    )
    // Late submission rows come before late payment rows. A null list adds no rows, and a null
    // penalties object gives an empty table.
    val rows = (
        penalties?.lateSubmissionList?.map { detail ->
            val submission = detail.lateSubmissions?.firstOrNull()
            // A late submission with a charge amount is shown as a charge with a due date. Without
            // one it is a point, and the Due column shows when it expires.
            val isCharge = detail.chargeAmount != null
            val dueText = if (isCharge) {
                formatDate(detail.chargeDueDate)
            } else {
                detail.penaltyExpiryDate?.let { "expires ${formatDate(it)}" } ?: "-"
            }
            listOf(
                StyledText(if (isCharge) "Late submission charge" else "Late submission point"),
                StyledText(formatDateRange(submission?.taxPeriodStartDate, submission?.taxPeriodEndDate)),
                StyledText(appealStatus(detail.penaltyStatus, detail.appealInformation)),
                StyledText(formatCurrency(detail.chargeAmount)),
                StyledText(formatCurrency(detail.chargeOutstandingAmount), bold = (detail.chargeOutstandingAmount ?: 0.0) > 0.0),
                StyledText(dueText)
            )
        } ?: emptyList()
    ) + (
        penalties?.latePaymentList?.map { detail ->
            val accruing = detail.penaltyAmountPosted == null && detail.penaltyAmountAccruing != null
            // Adds the category in upper case inside parentheses, or nothing when there is no
            // category.
            val category = detail.penaltyCategory?.let { " (${it.uppercase()})" } ?: ""
            // The posted amount wins when present. A trailing asterisk marks an amount that is
            // still accruing because nothing has been posted yet.
            listOf(
                StyledText("Late payment$category"),
                StyledText(formatDateRange(detail.principalChargeBillingFrom, detail.principalChargeBillingTo)),
                StyledText(appealStatus(detail.penaltyStatus, detail.appealInformation)),
                StyledText(formatCurrency(detail.penaltyAmountPosted ?: detail.penaltyAmountAccruing) + (if (accruing) "*" else "")),
                StyledText(formatCurrency(detail.penaltyAmountOutstanding), bold = (detail.penaltyAmountOutstanding ?: 0.0) > 0.0),
                StyledText(formatDate(detail.penaltyChargeDueDate))
            )
        } ?: emptyList()
    )
    SATable(columns, rows, "No penalties in the last 2 years")
}

/**
 * Only the first appeal is used, with its hyphens replaced by spaces. The penalty status gets a
 * capital first letter, so "active" and "under-appeal" give "Active, under appeal". When both are
 * null the result is "-".
 */
private fun appealStatus(penaltyStatus: String?, list: List<ItsaPenalties.AppealInformation>?): String {
    val appealStatus = list?.firstOrNull()?.status?.replace('-', ' ')
    val penaltyStatusText = penaltyStatus?.let { if (it.isNotEmpty()) it.replaceFirstChar { char -> char.uppercase() } else it }
    return listOfNotNull(penaltyStatusText, appealStatus).joinToString(", ").ifBlank { "-" }
}

/**
 * Needs both ends of the range. If either is null the whole range shows as "-".
 */
private fun formatDateRange(start: String?, end: String?): String {
    return if (start != null && end != null) {
        DateFormatter.formatDate(start) + " – " + DateFormatter.formatDate(end)
    } else {
        "-"
    }
}

private fun formatDate(s: String?): String {
    return s?.let { DateFormatter.formatDate(it) } ?: "-"
}

/**
 * Formats with thousands grouping and two decimals in the default locale. For example, 1234.5
 * gives "£1,234.50" where the grouping separator is a comma, and null gives "-".
 */
private fun formatCurrency(d: Double?): String {
    return d?.let { "£${String.format("%,.2f", it)}" } ?: "-"
}

/**
 * Reading the state's value inside a composable subscribes that composable, so any later write
 * recomposes it.
 */
private fun readTab(tabState: MutableState<LedgerEntryType?>): LedgerEntryType? {
    return tabState.value
}

private fun writeTab(tabState: MutableState<LedgerEntryType?>, view: LedgerEntryType?) {
    tabState.value = view
}

/**
 * Setting a view here is what opens the dialog in SelfAssessmentAccountCard.
 */
private fun selectTab(view: LedgerEntryType, tabState: MutableState<LedgerEntryType?>) {
    writeTab(tabState, view)
}

/**
 * Writing null closes the dialog.
 */
private fun clearTab(tabState: MutableState<LedgerEntryType?>) {
    writeTab(tabState, null)
}

@Composable
private fun tabLabel(count: Int, view: LedgerEntryType) {
    // Adds the count in parentheses only when it is above zero. Otherwise the label is shown
    // alone.
    Text(if (count > 0) "${view.label} ($count)" else view.label)
}

@Composable
private fun ColumnScope.cardContent(
    saAccountState: BalanceState?,
    isTestMode: Boolean,
    onShowCodingOut: () -> Unit,
    hasForbidden: Boolean,
    onRefresh: () -> Unit,
    tabState: MutableState<LedgerEntryType?>
) {
    Column(
        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Absolute.spacedBy(12.dp)
        ) {
            TitleLarge("Self Assessment Account")
            Spacer(modifier = Modifier.weight(1f))
            // One button per LedgerEntryType entry, in declaration order. Counts are 0 until the
            // state is Loaded.
            for (view in LedgerEntryType.entries) {
                val count = if (saAccountState is BalanceState.Loaded) saAccountState.countItems(view) else 0
                OutlinedButton(
                    onClick = { selectTab(view, tabState) },
                    enabled = !hasForbidden && saAccountState is BalanceState.Loaded
                ) {
                    tabLabel(count, view)
                }
            }
            // Coding Out is enabled under the same conditions as the tab buttons.
            OutlinedButton(
                onClick = onShowCodingOut,
                enabled = !hasForbidden && saAccountState is BalanceState.Loaded
            ) {
                Text("Coding Out")
            }
            Spacer(Modifier.width(12.dp))
            OutlinedButton(
                onClick = onRefresh,
                enabled = saAccountState != null && saAccountState != BalanceState.NotAvailable
            ) {
                Text("Refresh")
            }
        }
        when (saAccountState) {
            null -> {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Absolute.spacedBy(16.dp)
                ) {
                    Text("Fetching account details...")
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                }
            }
            BalanceState.NotAvailable -> {
                Text("Self Assessment account details are not available for this account")
            }
            is BalanceState.Loaded -> {
                // In test mode the note is hidden when debug is enabled.
                if (isTestMode && !AppConfig.isDebugEnabled()) {
                    Row {
                        Text(
                            AnnotatedString(
                                "Note. In test mode, Account Details are canned responses and do not reflect your other test mode submitted data.",
                                SpanStyle(color = AppColors.swatch12)
                            )
                        )
                    }
                }
                val error = saAccountState.balance.exceptionOrNull()
                // This check does not look at isTestMode, so in test mode a 403 still shows this
                // message while the buttons stay enabled. The return skips the summary below.
                if (error?.message?.contains("403") == true) {
                    Text("Waiting for HMRC to grant API access to the Self Assessment account API. Hopefully in a few days.")
                    return
                }
                // Any other failure shows its message, and the return skips the summary.
                val balanceError = saAccountState.balance.exceptionOrNull()
                if (balanceError != null) {
                    SAErrorText("balance", balanceError)
                    return
                }
                val balanceNullable = saAccountState.balance.getOrNull()
                // A successful call can still hold no balance. That case gets its own message
                // rather than an empty summary.
                if (balanceNullable == null) {
                    Text("HMRC holds no Self Assessment balance for this account")
                    return
                }
                val balance = balanceNullable
                SABalanceSummary(balance.balanceDetails)
            }
        }
    }
}

@Composable
private fun detailDialogContent(view: LedgerEntryType, state: BalanceState.Loaded) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Each branch looks only at the Result for its view and returns early on failure, so a
        // failed view never builds its table.
        when (view) {
            LedgerEntryType.CHARGES -> {
                val error = state.balance.exceptionOrNull()
                if (error != null) {
                    SAErrorText("charges", error)
                    return
                }
                val balanceNullable = state.balance.getOrNull()
                // A null balance or document list becomes an empty list, so SATable shows "No
                // outstanding charges".
                val list = balanceNullable?.documentList ?: emptyList()
                SAChargesTable(list)
            }
            LedgerEntryType.PAYMENTS -> {
                val error = state.payments.exceptionOrNull()
                if (error != null) {
                    SAErrorText("payments", error)
                    return
                }
                val paymentsNullable = state.payments.getOrNull()
                // A null payments object or list becomes an empty list, so the table shows "No
                // payments in the last 2 years".
                val list = paymentsNullable?.paymentList ?: emptyList()
                SAPaymentsTable(list)
            }
            LedgerEntryType.PENALTIES -> {
                val error = state.penalties.exceptionOrNull()
                if (error != null) {
                    SAErrorText("penalties", error)
                    return
                }
                // penalties can be null here. SAPenaltiesView then shows no summary and the
                // empty-table text.
                val penalties = state.penalties.getOrNull()
                SAPenaltiesView(penalties)
            }
        }
    }
}
