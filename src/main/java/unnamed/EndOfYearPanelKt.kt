/*
 * Renders the end-of-year section as three stacked cards: business details, losses and claims, and
 * business source adjustable summaries. EndOfYearPanel only hands its data and callbacks down, and
 * each card wraps a Material 3 Card around a helper that lays out the body. User actions leave
 * through the callbacks, so nothing here changes the data it is given. BusinessDetailsCard keeps
 * three remembered Boolean flags that decide which amend dialog is composed, and each confirm
 * handler runs its callback before clearing its flag. The internal pair helpers edit period
 * entries held in MutableState by assigning a new list each time rather than changing the old one.
 */
package unnamed

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcmtd.data.PeriodsOfAccount
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog

/**
 * Stateless entry point: it only forwards its arguments, and allQuartersComplete reaches both
 * lower cards.
 */
@Composable
fun EndOfYearPanel(
    businessDetailEx: BusinessDetailExtended?,
    lossesAndClaims: LossesAndClaimsData?,
    bsaSummaries: List<AdjustableSummaries.AdjustableSummary>,
    allQuartersComplete: Boolean,
    onChangeAccountingType: (String) -> Unit,
    onChangePeriodsOfAccount: (PeriodsOfAccount) -> Unit,
    onChangeLateAcDateRule: (String) -> Unit,
    onCreateLossClaim: () -> Unit,
    onTriggerAdjustableSummary: () -> Unit,
    onSelectBSAS: (AdjustableSummaries.AdjustableSummary) -> Unit
) {
    // Cards are emitted in this order, so business details always appear first and the summaries
    // card last.
    BusinessDetailsCard(
        businessDetailEx,
        onChangeAccountingType,
        onChangePeriodsOfAccount,
        onChangeLateAcDateRule
    )
    LossesAndClaimsCard(lossesAndClaims, allQuartersComplete, onCreateLossClaim)
    BSASCard(bsaSummaries, allQuartersComplete, onTriggerAdjustableSummary, onSelectBSAS)
}

@Composable
fun BusinessDetailsCard(
    businessDetailEx: BusinessDetailExtended?,
    onChangeAccountingType: (String) -> Unit,
    onChangePeriodsOfAccount: (PeriodsOfAccount) -> Unit,
    onChangeLateAcDateRuleAction: (String) -> Unit
) {
    // These are remembered before the null check, so the three flags are created on every
    // composition whatever businessDetailEx holds.
    val accountingTypeDialogShown = remember { mutableStateOf(false) }
    val periodsDialogShown = remember { mutableStateOf(false) }
    val ruleDialogShown = remember { mutableStateOf(false) }
    // With no details the panel shows only this title, with no card and no dialogs.
    if (businessDetailEx == null) {
        TitleLarge("Business Details not available to supporting agents")
        return
    }

    // Only the exact string "self-employment" counts; any other value, including a different case,
    // gives false.
    val isSelfEmployed =
        businessDetailEx.businessDetail.typeOfBusiness == "self-employment"
    // Worked cases: null gives "Not set", a false or null flag gives "No", one date range gives
    // "Yes (<formatted period>)", three ranges give "Yes (3 periods)", and a true flag with null
    // dates gives "Yes (0 periods)".
    val periodsText =
        when (val p = businessDetailEx.periodsOfAccount) {
            null -> "Not set"
            else -> {
                if (p.periodsOfAccount == true) {
                    when (p.periodsOfAccountDates?.size ?: 0) {
                        1 -> {
                            val d = p.periodsOfAccountDates?.firstOrNull()
                            if (d != null)
                                "Yes (${DateFormatter.formatPeriod(d.startDate, d.endDate)})"
                            else "???"
                        }

                        else -> "Yes (${p.periodsOfAccountDates?.size ?: 0} periods)"
                    }
                } else "No"
            }
        }
    // Disapply is checked first, so a rule with both disapply and eligible true reads
    // "Disapplied"; an eligible rule without an election year reads just "Eligible".
    val ruleText =
        when (val r = businessDetailEx.lateAcDateRule) {
            null -> "Not set"
            else -> when {
                r.disapply == true -> "Disapplied"
                r.eligible == true -> {
                    val from = r.taxYearOfElection?.let { " from $it" } ?: ""
                    "Eligible$from"
                }

                else -> "Not eligible"
            }
        }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {

        // The card body receives the dialog flags so its buttons can change them; the dialogs
        // below react to those flags on the next composition.
        businessDetailsCardContent(
            businessDetailEx,
            accountingTypeDialogShown,
            isSelfEmployed,
            periodsText,
            periodsDialogShown,
            ruleText,
            ruleDialogShown
        )
    }

    // Confirming hands the chosen text to the caller first and only then hides the dialog;
    // dismissing just hides it.
    if (accountingTypeDialogShown.value) {
        AmendAccountingTypeDialog(
            current = businessDetailEx.accountingType,
            onConfirm = { text ->
                onChangeAccountingType(text)
                accountingTypeDialogShown.value = false
            },
            onDismiss = { accountingTypeDialogShown.value = false }
        )
    }
    // The current periods value may be null here, which is the "Not set" case above.
    if (periodsDialogShown.value) {
        AmendPeriodsOfAccountDialog(
            current = businessDetailEx.periodsOfAccount,
            onConfirm = { periods ->
                onChangePeriodsOfAccount(periods)
                periodsDialogShown.value = false
            },
            onDismiss = { periodsDialogShown.value = false }
        )
    }
    // No current value is passed, so this dialog gets only an action string back through onAction.
    if (ruleDialogShown.value) {
        AmendLateAcDateRuleDialog(
            onAction = { text ->
                onChangeLateAcDateRuleAction(text)
                ruleDialogShown.value = false
            },
            onDismiss = { ruleDialogShown.value = false }
        )
    }
}

@Composable
fun LossesAndClaimsCard(
    lossesAndClaims: LossesAndClaimsData?,
    allQuartersComplete: Boolean,
    onCreateLossClaim: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp, horizontal = 0.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        // The Card's ColumnScope is passed on as the scope argument.
        ClaimsCardColumn(allQuartersComplete, lossesAndClaims, onCreateLossClaim, this)
    }
}

@Composable
fun BSASCard(
    bsaSummaries: List<AdjustableSummaries.AdjustableSummary>,
    allQuartersComplete: Boolean,
    onTriggerAdjustableSummary: () -> Unit,
    onSelectBSAS: (AdjustableSummaries.AdjustableSummary) -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp, horizontal = 0.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        renderBsasCard(bsaSummaries, allQuartersComplete, onSelectBSAS, onTriggerAdjustableSummary, this)
    }
}

/**
 * Height is capped at 80dp per summary, clamped to one to four: no summaries allow 80dp, two allow
 * 160dp, and ten still stop at 320dp, with the rest reached by scrolling.
 */
@Composable
fun BSASTable(
    bsaSummaries: List<AdjustableSummaries.AdjustableSummary>,
    allQuartersComplete: Boolean,
    onSelectSEBSAS: (AdjustableSummaries.AdjustableSummary) -> Unit
) {
    val listState = rememberLazyListState()
    val bsaCount = bsaSummaries.size
    val columnCount = bsaCount.coerceIn(1..4)
    val maxHeight = 80.dp * columnCount
    Box(modifier = Modifier.fillMaxWidth().heightIn(max = maxHeight)) {
        // The list is shown only when every quarter is complete and at least one summary exists;
        // otherwise a message fills the box.
        when {
            (allQuartersComplete && bsaSummaries.isNotEmpty()) -> {
                LazyColumn(
                    // apply padding to prevent the scrollbar from coming over the data
                    modifier = Modifier.fillMaxWidth().padding(end = 16.dp),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    addBsasRows(bsaSummaries, onSelectSEBSAS, this)
                }
                // The scrollbar shares listState with the LazyColumn so both follow the same
                // scroll position, and sits at the right edge inside the 16dp end padding.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(listState),
                    modifier = Modifier.align(Alignment.CenterEnd)
                )
            }

            else -> {
                // Incomplete quarters take precedence, so existing summaries still show the "not
                // available" message until every quarter is fulfilled.
                Text(
                    text =
                        if (!allQuartersComplete)
                            "Business Source Adjustable Summary not available until all quarters are fulfilled"
                        else
                            "No Business Source Adjustable Summaries have been created yet",
                    fontSize = 18.sp
                )
                // Fills the remaining height up to the heightIn cap, so an empty table keeps the
                // same height as a one-row table.
                Spacer(modifier = Modifier.fillMaxHeight())
            }
        }
    }
}

/**
 * The weights match BSASRow so headers line up with cells; they total 0.75 and split the full
 * width in proportion, giving each of the first three columns about 27% and the action column 20%.
 */
@Composable
fun BSASTitleRow() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Requested", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Adjusted", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Status", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text(
            "Action",
            modifier = Modifier.weight(0.15f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}
/**
 * The whole row reads from one summary, and the click callback takes no argument because the
 * caller binds the item.
 */
@Composable
fun BSASRow(
    bsas: AdjustableSummaries.AdjustableSummary,
    onSelectBSAS: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(bsas.requestedDateTime, modifier = Modifier.weight(0.2f))
        // A blank adjusted time shows "No" and also selects the "View / Adjust" label below; once
        // adjusted, the button reads "View".
        Text(bsas.adjustedDateTime.ifBlank { "No" }, modifier = Modifier.weight(0.2f))
        Text(bsas.summaryStatus, modifier = Modifier.weight(0.2f))

        val buttonText = if (bsas.adjustedDateTime.isNotBlank()) "View" else "View / Adjust"

        Button(
            onClick = onSelectBSAS,
            modifier = Modifier.weight(0.15f)
        ) {
            Text(buttonText)
        }
    }
}
@Composable
private fun AmendAccountingTypeDialog(
    current: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The remember has no key, so the selection starts from current when the dialog first appears
    // and a later change to current does not reset it while the dialog stays open.
    val selectedType = remember { mutableStateOf(current) }
    val expanded = remember { mutableStateOf(false) }

    // The dropdown offers only these two fixed strings, whatever the current value is.
    val typeOptions = listOf("CASH", "ACCRUAL")

    // Clicking outside does not close the dialog; it closes through onDismiss or a Save that the
    // caller follows by clearing the flag.
    showAppDialog(
        title = "Amend Accounting Type",
        width = 360.dp,
        height = 420.dp,
        dismissOnClickOutside = false,
        onDismiss = onDismiss,
        actions = {
            renderAmendDialog(onDismiss, onConfirm, selectedType)
        }
    ) {
        AccountingTypeDropdown(expanded, selectedType, typeOptions)
    }
}

// Card body: accounting type, periods of account and late accounting date rule,
// each next to a button that opens its dialog.
@Composable
private fun ColumnScope.businessDetailsCardContent(details: BusinessDetailExtended, showStartDialogState: MutableState<Boolean>, hasThisPeriod: Boolean, unset: String, showEndDialogState: MutableState<Boolean>, thisPeriodFrequencyText: String, showRuleDialogState: MutableState<Boolean>) {
    Column(
        Modifier
            .padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TitleLarge("Business Details")
        // Three slots, each weighted 1f, so each takes a third of the row's width.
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
                    // A null or blank accounting type shows "Not set".
                    Text(typeVal?.takeUnless{ it.isBlank() } ?: "Not set",
                        textAlign = TextAlign.Center )
                }
                Spacer(Modifier.width(8.dp))
                // This button is always enabled, unlike the other two, which depend on
                // hasThisPeriod.
                Button(
                    onClick = { showStartDialogState.showStartDialog() }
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
                    // When hasThisPeriod is false a dash replaces the text and the button is
                    // disabled; BusinessDetailsCard passes isSelfEmployed here and periodsText as
                    // unset.
                    Text(if ( hasThisPeriod ) unset else "—",
                        textAlign = TextAlign.Center )
                }
                Spacer(Modifier.width(8.dp))
                Button(
                    onClick = { showEndDialogState.showEndDialog() },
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
                    // This slot follows the same hasThisPeriod rule, showing
                    // thisPeriodFrequencyText, which BusinessDetailsCard fills with ruleText.
                    Text(if(hasThisPeriod) thisPeriodFrequencyText else "—",
                        textAlign = TextAlign.Center)
                }
                Spacer(Modifier.width(8.dp))
                Button(
                    onClick = { showRuleDialogState.showRuleDialog() },
                    enabled = hasThisPeriod
                ) {
                    Text("Change")
                }
            }
        }
    }
}

// Confirm and dismiss handlers: each passes the chosen value on (when confirming)
// and then hides the dialog whose visibility the state holds.
private fun onTextConfirmed(
    onConfirm: (String) -> Unit,
    state: MutableState<Boolean>,
    text: String
) {
    // The value goes out before the flag is cleared, so the callback runs while the dialog is
    // still marked as shown.
    onConfirm(text)
    state.startDateErrorShown = false
}

private fun closeTextEditor(state: MutableState<Boolean>) {
    state.startDateErrorShown = false
}

private fun onPeriodSelected(
    onSelect: (PeriodsOfAccount) -> Unit,
    state: MutableState<Boolean>,
    account: PeriodsOfAccount
) {
    // Same order as above: the chosen periods are handed on first, then the flag is cleared.
    onSelect(account)
    state.endDateErrorShown = false
}

private fun closePeriodPicker(state: MutableState<Boolean>) {
    state.endDateErrorShown = false
}

private fun onSecondTextConfirmed(
    onConfirm: (String) -> Unit,
    state: MutableState<Boolean>,
    text: String
) {
    onConfirm(text)
    // The second text editor follows the same order, using the rule flag.
    state.ruleDialogShown = false
}

private fun closeSecondTextEditor(state: MutableState<Boolean>) {
    state.ruleDialogShown = false
}

@Composable
private fun ButtonLabel(text: String, scope: RowScope) {
    Text(
        text = text
    )
}

// Content of the losses and claims card: title, submission status and a button
// that prepares a new declaration or opens the existing one.
@Composable
private fun ClaimsCardColumn(
    allQuartersFulfilled: Boolean,
    lossesAndClaims: LossesAndClaimsData?,
    onClick: () -> Unit,
    scope: ColumnScope
) {
    Column(
        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TitleLarge("Losses and Claims")

            // Priority: unfulfilled quarters first, then no data, then the submitted date from
            // formatSubmittedOn.
            val statusText = if (!allQuartersFulfilled)
                "Losses and Claims not available until all quarters are fulfilled"
            else if (lossesAndClaims == null)
                "No Losses and Claims declared"
            else "Submitted ${lossesAndClaims.formatSubmittedOn}"
            Text(text = statusText, fontSize = 18.sp)
            // "View / Amend" needs a non-null, non-empty submittedOn; a null or empty value shows
            // "Prepare".
            val buttonText = if (lossesAndClaims?.submittedOn?.isNotEmpty() == true)
                "View / Amend"
            else "Prepare"
            // One callback serves both labels; the button stays disabled until every quarter is
            // fulfilled.
            Button(
                onClick = onClick,
                modifier = Modifier.width(200.dp),
                enabled = allQuartersFulfilled
            ) {
                ButtonLabel(buttonText, this)
            }
        }
    }
}

@Composable
fun renderBsasCard(
    data: List<AdjustableSummaries.AdjustableSummary>,
    isEditable: Boolean,
    onProvideBsaSummaryData: (AdjustableSummaries.AdjustableSummary) -> Unit,
    onAddNewAdjustableSummary: () -> Unit,
    ambientContext: ColumnScope,
) {
    Column(
        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // Inside the centred Box the title is pinned to the start, while the button takes the
            // Box's centre alignment.
            TitleLarge("Business Source Adjustable Summaries", Modifier.align(Alignment.CenterStart))
            Spacer(Modifier.width(16.dp))
            // Enabled only while isEditable is true; EndOfYearPanel passes allQuartersComplete
            // there.
            Button(onClick = onAddNewAdjustableSummary, modifier = Modifier.width(220.dp), enabled = isEditable,
                content = EndOfYearPanelComposables.newAdjustableSummaryText)
        }
        // isEditable also decides whether the table lists rows or shows its unavailable message.
        BSASTable(data, isEditable, onProvideBsaSummaryData)
    }
}
fun addBsasRows(
    data: List<AdjustableSummaries.AdjustableSummary>,
    onProvideBsaSummaryData: (AdjustableSummaries.AdjustableSummary) -> Unit,
    scope: LazyListScope
) {
    // One leading item from EndOfYearPanelComposables.lazyItemText scrolls with the rows, since it
    // is part of the same LazyColumn.
    scope.item(content = EndOfYearPanelComposables.lazyItemText)
    // One row per summary in list order, each click lambda closing over its own item so selection
    // reports the right summary.
    scope.items(
        items = data,
        itemContent = { item -> BSASRow(item) { onProvideBsaSummaryData(item) } }
    )
}
@Composable
fun RowScope.renderBsasRowText(text: String) {
    Text(text = text)
}

private fun notifyStateChanged(function1: (String) -> Unit, state: MutableState<String>) {
    // Reads the state when Save is clicked, not when the dialog was composed, so the latest
    // selection is sent.
    function1(state.ruleText)
}

@Composable
fun renderAmendDialog(
    onCloseAmendDialog: () -> Unit,
    onSave: (String) -> Unit,
    state: MutableState<String>
) {
    Row(modifier = Modifier.fillMaxWidth()
        .padding(16.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top) {
        dialogButton(text = "Cancel", onClick = onCloseAmendDialog)
        Spacer(modifier = Modifier.width(24.dp))
        // Save is enabled only while the text is non-blank; the click lambda is rebuilt only when
        // onSave changes.
        dialogButton(text = "Save", enabled = !state.ruleText.isBlank(), remember(onSave) { { notifyStateChanged(onSave, state) } })
        Spacer(modifier = Modifier.width(24.dp))
    }
}

@Composable private fun CloseButton(errorState: MutableState<String?>) {
  // OK clears the error through clearError, which hides the alert below once the message is null.
  Button(onClick = { errorState.clearError() }, content = EndOfYearPanelComposables.okText)
}

@Composable private fun ErrorText(message: String) {
  Text(message)
}

/** Cancel and Save buttons of the amend dialog, plus an alert for any error raised on saving. */
@Composable internal fun AmendDialogContent(
    account: PeriodsOfAccount?,
    onCancel: () -> Unit,
    onSubmit: (PeriodsOfAccount) -> Unit,
    showPeriodsDialog: MutableState<Boolean>,
    periodsOfAccount: MutableState<List<Pair<String, String>>>,
) {
  // A null message means no alert; the state lives as long as this content stays in composition.
  val errorState = remember { mutableStateOf<String?>(null) }

  Row(
      modifier = Modifier.fillMaxWidth().padding(16.dp),
      horizontalArrangement = Arrangement.End
  ) {
    dialogButton("Cancel", onClick = onCancel)
    Spacer(Modifier.width(24.dp))
    // All the dialog states and errorState go to submitAccountingType, so a non-null message
    // written there will raise the alert below.
    dialogButton(
        "Save",
        onClick = { submitAccountingType(onSubmit, account, showPeriodsDialog, periodsOfAccount, errorState) }
    )
    Spacer(Modifier.width(24.dp))
  }

  val errorMessage = errorState.errorMessage
  if (errorMessage != null) {
    // Dismissing the alert calls clearSelection, while its OK button goes through clearError.
    AlertDialog(
        onDismissRequest = { errorState.clearSelection() },
        confirmButton = { CloseButton(errorState) },
        title = EndOfYearPanelComposables.invalidDateText,
        text = { ErrorText(errorMessage) }
    )
  }
}

// Clears the period entries whenever the dialog is hidden
internal fun resetOnVisibilityChange(
    showPeriodsDialog: MutableState<Boolean>,
    periodsOfAccount: MutableState<List<Pair<String, String>>>,
    visible: Boolean
) {
  // Showing the dialog keeps any entries already there; hiding it empties the list, so the next
  // opening starts blank.
  showPeriodsDialog.periodsDialogShown = visible
  if (!visible) {
    periodsOfAccount.periodEntries = emptyList()
  }
}

/**
 * The argument order is (right, left), the reverse of updatePairRight; e.g. [("a","b")] with index
 * 0, right "b" and left "c" becomes [("c","b")]. An index outside the list throws
 * IndexOutOfBoundsException.
 */
internal fun updatePairLeft(periodsOfAccount: MutableState<List<Pair<String, String>>>, index: Int, right: String, left: String) {
  val updated = periodsOfAccount.periodEntries.toMutableList()
  updated[index] = Pair(left, right)
  periodsOfAccount.periodEntries = updated
}

/**
 * The unchanged left value must be passed in, since the pair is rebuilt whole; e.g. [("a","b")]
 * with left "a" and right "d" gives [("a","d")].
 */
internal fun updatePairRight(periodsOfAccount: MutableState<List<Pair<String, String>>>, index: Int, left: String, right: String) {
  val updated = periodsOfAccount.periodEntries.toMutableList()
  updated[index] = Pair(left, right)
  periodsOfAccount.periodEntries = updated
}

/**
 * Removes by position, so later entries shift down one index; an out-of-range index throws.
 */
internal fun removePairAt(periodsOfAccount: MutableState<List<Pair<String, String>>>, index: Int) {
  val updated = periodsOfAccount.periodEntries.toMutableList()
  updated.removeAt(index)
  periodsOfAccount.periodEntries = updated
}

internal fun addEmptyPair(periodsOfAccount: MutableState<List<Pair<String, String>>>) {
  // Appends a blank start and end pair; plus builds a new list, leaving the previous one
  // untouched.
  periodsOfAccount.periodEntries = periodsOfAccount.periodEntries + Pair("", "")
}

// Button row of the amend late accounting date rule dialog.
@Composable
internal fun DialogButtons(
    onCancel: () -> Unit,
    onAction: (String) -> Unit,
) {
    // Each action button sends a fixed lowercase string, "disapply" or "withdraw", to onAction,
    // and Cancel sends nothing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        dialogButton(
            "Cancel",
            onClick = onCancel
        )
        Spacer(Modifier.width(24.dp))

        dialogButton(
            "Disapply",
            onClick = { onAction("disapply") }
        )
        Spacer(Modifier.width(24.dp))

        dialogButton(
            "Withdraw",
            onClick = { onAction("withdraw") }
        )
        Spacer(Modifier.width(24.dp))
    }
}
