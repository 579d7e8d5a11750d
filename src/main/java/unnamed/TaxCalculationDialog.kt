/*
 * Renders a tax calculation in Compose: a final-declaration screen with an identity header, a
 * submit button, a scrollable list of summary sections and a legal declaration dialog. Each
 * section turns calculation data into either label/value rows for InfoTable or string rows for
 * TaxBandTable, usually wrapped in SectionCard padding. Sections are either composed directly or
 * returned as `@Composable () -> Unit` lambdas, and those lambdas can be placed in a list that
 * PopulateList feeds to a LazyColumn. Printing starts from CalculationButton, which builds a
 * compact copy of the summary, paginates it into BufferedImages and passes them to a callback. The
 * screen keeps two remembered booleans: one opens the declaration dialog, and the other hides the
 * submit button after confirmation.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcmtd.data.IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import uk.co.norviria.pcmtd.data.FinalDeclarationObligation
import uk.co.norviria.pcmtd.data.IndividualCalculation
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import uk.co.norviria.pcmtd.data.IndividualCalculation.Calculation
import java.awt.image.BufferedImage

/**
 * Page header for printed output: the title and calculation ID sit on one row, followed by a
 * divider. renderCalculationHeader calls it with values taken from the calculation metadata and
 * the account.
 */
@Composable
private fun TaxCalcPrintHeader(taxYear: String, name: String, calculationId: String) {
    Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) {
        // SpaceBetween pushes the title to the left edge and the calculation ID to the right edge
        // of the full-width row.
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            // The tax year and display name share one text, separated by an em dash and a run of
            // spaces instead of separate composables.
            TitleLarge(
                "Tax Calculation \u2014 $taxYear    $name",
            )
            Text(
                "Calculation ID: $calculationId",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The top padding puts a gap between the divider and the title row above it.
        HorizontalDivider(Modifier.padding(top = 4.dp))
    }
}

/**
 * Wraps any section in a padded Column with 8dp between children. The content lambda has a
 * ColumnScope receiver, so section functions that are ColumnScope extensions or take a ColumnScope
 * can be called inside it.
 */
@Composable
fun SectionCard(
    printControl: PrintControl? = LocalPrintControl.current,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier.padding(top = 8.dp, bottom = 16.dp, start = 16.dp, end = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The content runs in this Column's scope, so everything a section emits stacks vertically
        // inside the card.
        content()
    }
}

/* ========== Income‑tax sub‑sections ========== */
@Composable
internal fun IncomeTaxComponentSection(
    title: String,
    component: IncomeTaxComponent
) {
    // Emits its pieces straight into the caller's layout with no container of its own: a
    // subheader, a four-row table of the component's totals, then an optional band table.
    TaxCalcSubSectionHeader(title)

    InfoTable(
        listOf(
            "Income Received" to formatPounds(component.incomeReceived),
            "Allowances Allocated" to formatPounds(component.allowancesAllocated),
            "Taxable Income" to formatPounds(component.taxableIncome),
            "Income Tax Amount" to formatPounds(component.incomeTaxAmount)
        )
    )

    // Tax bands sub‑table (if present)
    val taxBands: List<IncomeTaxComponent.TaxBand>? = component.taxBands

    // Null or empty bands end the section here, so neither the spacer nor an empty table is drawn.
    // Because isNullOrEmpty returned false, Kotlin smart-casts taxBands to non-null for the code
    // below.
    if (taxBands.isNullOrEmpty()) return
    Spacer(Modifier.height(4.dp))

    val headers = listOf("Band", "Rate", "Band Limit", "Income", "Tax Amount")
    // Each band becomes five strings in header order. The rate is its string form with "%"
    // appended, so a rate of 20 shows as "20%".
    val rows = taxBands.map { band ->
        listOf(
            band.name,
            "${band.rate}%",
            formatPounds(band.bandLimit),
            formatPounds(band.income),
            formatPounds(band.taxAmount),
        )
    }

    TaxBandTable(headers, rows)
}

/**
 * Italic, semi-bold subsection title with extra space above and below. It sits between sections
 * and their tables.
 */
@Composable
internal fun TaxCalcSubSectionHeader(title: String) {
    Text(
        text = title,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontStyle = FontStyle.Italic,
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
    )
}

/**
 * Draws a bordered grid from plain strings. The header row sits on a tinted surface, and a thin
 * divider comes before every data row. The first column is left-aligned and the rest are
 * right-aligned so that amounts line up.
 */
@Composable
internal fun TaxBandTable(headers: List<String>, rows: List<List<String>>) {
    // Every column gets the same weight, so the columns are equal width: 5 headers give 0.2 each.
    // Weights are relative, so only their equality matters. The division is a float division, so
    // an empty header list gives Infinity rather than throwing; every caller here passes a fixed,
    // non-empty header list.
    val cellWeight = 1f / headers.size

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.outlineVariant,
                shape = RoundedCornerShape(4.dp)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The surface gives only the header row a background. The data rows below use the card's
        // own background.
        Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
            Row(
                modifier = Modifier
                    .padding(8.dp)
            ) {
                // Uses the same alignment rule as the data rows below, so each header sits over
                // its column's values.
                headers.forEachIndexed { index, text ->
                    Text(
                        text = text,
                        modifier = Modifier.weight(cellWeight),
                        textAlign = if (index == 0) TextAlign.Start else TextAlign.End
                    )
                }
            }
        }

        // The divider is emitted before each row, including the first, which also separates the
        // header from the body. An empty rows list draws the header alone.
        rows.forEach { row ->
            HorizontalDivider(
                thickness = .5.dp,
                color = MaterialTheme.colorScheme.outlineVariant
            )
            Row(
                modifier = Modifier
                    .padding(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cells take the same weight as the headers. Callers therefore build each row with
                // one string per header, in header order, so the columns line up.
                row.forEachIndexed { index, text ->
                    Text(
                        text = text,
                        modifier = Modifier.weight(cellWeight),
                        textAlign = if (index == 0) TextAlign.Start else TextAlign.End
                    )
                }
            }
        }
    }
}

/**
 * One message line: a bold label in a fixed 80dp column, then the value, both in the given color.
 * The fixed width keeps values aligned across consecutive rows.
 */
@Composable
internal fun TaxCalcMessageRow(
    label: String,
    value: String,
    color: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            modifier = Modifier.width(80.dp),
            color = color,
            fontWeight = FontWeight.Bold
        )
        Text(text = value, color = color)
    }
}

/**
 * %,d inserts the default locale's grouping separator. For example, 12345 gives "£12,345" in an
 * English locale, and -500 gives "£-500".
 */
internal fun formatWholePounds(amount: Int): String =
    String.format("£%,d", amount)

/**
 * Two decimal places with no grouping, for example 1234.5 gives "£1234.50". The decimal separator
 * follows the default locale.
 */
internal fun formatPounds(amount: Double): String =
    String.format("£%.2f", amount)

// Accessors for the dialog's two boolean states.
private fun getBooleanState(state: MutableState<Boolean>): Boolean =
    state.value

/**
 * Writing a MutableState value schedules recomposition of anything that read it. That is how the
 * dialog flags below take effect on screen.
 */
private fun setBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads the same value as getBooleanState.
 */
private fun readBooleanState(state: MutableState<Boolean>): Boolean =
    state.value

/**
 * Writes the same way as setBooleanState.
 */
private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Header drawn on each printed page of the calculation.
@Composable
private fun renderCalculationHeader(
    metadata: IndividualCalculation.Metadata,
    account: ActiveAccount,
    index: Int,
    total: Int
) {
    TaxCalcPrintHeader(metadata.taxYear, account.displayName, metadata.calculationId)
}

/**
 * Print path. Builds the summary in compact form, has PrintUtil.paginate lay it out into page
 * images with this calculation's header drawn per page, and hands the resulting list to onPaged.
 * It is not composable, so it can run from a click callback.
 */
private fun showCalculationList(
    account: ActiveAccount,
    includeAll: Boolean,
    obligation: FinalDeclarationObligation?,
    submitStatus: SubmitStatus,
    calculation: IndividualCalculation,
    onPaged: (List<BufferedImage>) -> Unit,
    metadata: IndividualCalculation.Metadata
) {
    // `compact = true` separates the printed layout from the on-screen list, which
    // TaxCalculationDialog builds with `compact` false. includeAll carries the dialog's
    // isAgentSubmission flag.
    val list = buildSummaryContents(account, includeAll, compact = true, obligation = obligation, progress = submitStatus, calculation = calculation)
    onPaged(
        PrintUtil.paginate(
            items = list,
            showFooter = { index, total ->
                renderCalculationHeader(metadata, account, index, total)
            }
        )
    )
}

/**
 * Puts the print and dismiss actions in the dialog header. In TaxCalculationDialog, onPaged
 * receives selectObligation and onDismiss receives retrieveCalculation, by position.
 */
@Composable
private fun CalculationButton(
    account: ActiveAccount,
    includeAll: Boolean,
    obligation: FinalDeclarationObligation?,
    submitStatus: SubmitStatus,
    calculation: IndividualCalculation,
    onPaged: (List<BufferedImage>) -> Unit,
    metadata: IndividualCalculation.Metadata,
    onDismiss: () -> Unit
) {
    // Keyed on all seven inputs, so a change to any of them builds a new print lambda. A click
    // always prints the current calculation and status rather than the ones captured at first
    // composition.
    val onShowList = remember(account, includeAll, obligation, submitStatus, calculation, onPaged, metadata) {
        { showCalculationList(account, includeAll, obligation, submitStatus, calculation, onPaged, metadata) }
    }
    DialogHeaderActions(onPrint = onShowList, onDismiss = onDismiss)
}

/**
 * Plain label text for use inside a Row.
 */
@Composable
private fun RowScope.LabelText(label: String) {
    Text(text = label)
}

/**
 * Adds one lazy item per lambda and invokes it as that item's content, so sections are composed
 * only as they scroll into view. No keys are given, so items are identified by position.
 */
private fun PopulateList(
    list: List<@Composable () -> Unit>,
    scope: LazyListScope
) {
    scope.items(list) { item -> item() }
}

/**
 * Closes the dialog, reports the calculation ID and name to onConfirm, then marks the selection
 * confirmed, in that order.
 */
private fun confirmSelection(
    onConfirm: (String, String) -> Unit,
    metadata: IndividualCalculation.Metadata,
    name: String,
    showDialog: MutableState<Boolean>,
    confirmed: MutableState<Boolean>
) {
    setBooleanState(showDialog, false)
    onConfirm(metadata.calculationId, name)
    writeBooleanState(confirmed, true)
}

/**
 * Sets the given flag to true, which opens whatever dialog reads it.
 */
private fun openDialog(state: MutableState<Boolean>) {
    setBooleanState(state, true)
}

/**
 * Sets the given flag to false, which closes whatever dialog reads it.
 */
private fun dismissDialog(state: MutableState<Boolean>) {
    setBooleanState(state, false)
}

// Final declaration dialog: shows the calculation summary and lets the user submit it
// after agreeing to the legal declaration.
@Composable
internal fun TaxCalculationDialog(
  account: ActiveAccount,
  isAgentSubmission: Boolean,
  obligation: FinalDeclarationObligation?,
  submitStatus: SubmitStatus,
  calculation: IndividualCalculation,
  tryNotify: (IndividualCalculation.Metadata, String) -> Unit,
  selectObligation: (List<BufferedImage>) -> Unit,
  retrieveCalculation: () -> Unit
) {
  // Controls whether the legal declaration dialog is composed. It is set by the submit button and
  // cleared by either dialog action.
  var showDialog by remember { mutableStateOf(false) }
  // Set once the declaration is confirmed, and never cleared here. It keeps the submit button
  // hidden for as long as this remembered state lives.
  var hideDialog by remember { mutableStateOf(false) }

  // Rebuilt on every recomposition because it is not remembered. `compact` is false here, unlike
  // the print path.
  val summarySpec =
      buildSummaryContents(account, isAgentSubmission, false, obligation, submitStatus, calculation)

  val metadata = calculation.metadata
  val personalInformation = calculation.inputs.personalInformation
  // Maps the calculation type to the confirmation type sent on submit and the button label. For
  // example, "intent-to-amend" gives "confirm-amendment" and "Send Amendment". Any other type
  // gives empty strings, and an empty label means no submit button is shown.
  val (confirmType: String, submitLabel: String) =
      when (metadata.calculationType) {
        "intent-to-finalise" -> "final-declaration" to "Send Final Return"
        "intent-to-amend" -> "confirm-amendment" to "Send Amendment"
        else -> "" to ""
      }

  // Wires selectObligation in as the print callback and retrieveCalculation as the header's
  // dismiss action.
  val calculationButton: @Composable () -> Unit = {
    CalculationButton(
        account,
        isAgentSubmission,
        obligation,
        submitStatus,
        calculation,
        selectObligation,
        metadata,
        retrieveCalculation,
    )
  }

  Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
      modifier = Modifier.fillMaxSize(),
  ) {
    // WindowTitleBar
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      Text(
          text = "Final Self-Assessment Tax Return",
          style = MaterialTheme.typography.titleLarge,
          fontWeight = FontWeight.SemiBold,
          color = MaterialTheme.colorScheme.primary,
      )
      Spacer(Modifier.width(48.dp))
      TitleLarge(account.displayName)
      // The weighted spacer takes the remaining row width and pushes the header actions to the
      // right end.
      Spacer(Modifier.weight(1f))
      calculationButton()
    }

    // CalculationHeader
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      Column(
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
          modifier = Modifier.padding(16.dp).widthIn(max = 400.dp) // ident-block
      ) {
        // A null obligation shows empty values rather than hiding these rows.
        LabelledValue(label = "NI#", value = account.nino)
        LabelledValue(label = "Period", value = obligation?.period ?: "")
        LabelledValue(label = "Due by", value = obligation?.dueBy ?: "")
        LabelledValue(label = "Status", value = obligation?.status ?: "")
      }
      // While waiting, the spinner takes the submit button's place, even when a label exists.
      if (submitStatus is SubmissionProgress.HmrcWait) {
        Spacer(Modifier.width(48.dp))
        CircularProgressIndicator(modifier = Modifier.size(32.dp))
        Text("Updating HMRC records...", Modifier.padding(start = 16.dp))
      } else if (submitLabel.isNotEmpty() && !hideDialog) {
        Spacer(Modifier.width(48.dp))
        // Remembered with no keys. The lambda writes through the delegated property to the same
        // MutableState on every recomposition, so one instance is enough.
        Button(remember { { showDialog = true } }) { submitButtonLabel(submitLabel) }
      }
    }
    // CalculationBody
    val contentState = rememberLazyListState()
    Box(Modifier.fillMaxSize()) {
      // The extra end padding leaves room for the scrollbar, which is aligned to the Box's right
      // edge over the list.
      LazyColumn(
          modifier = Modifier.fillMaxSize().padding(end = 12.dp).padding(8.dp),
          state = contentState,
          verticalArrangement = Arrangement.spacedBy(16.dp),
      ) {
        PopulateList(summarySpec, this)
      } // LazyList

      // fillMaxHeight makes the scrollbar track the full height of the list area.
      VerticalScrollbar(
          modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
          adapter = rememberScrollbarAdapter(scrollState = contentState)
      )
    }
  }

  // The dialog exists only while showDialog is true, so closing it removes it from composition.
  if (showDialog) {
    // The declaration wording depends on whether the account has an agent and whether this is an
    // agent submission.
    val declarationText = AgentPaths.declarationText(account.hasAgent(), isAgentSubmission)
    // Confirming sends the metadata and confirmation type, closes the dialog and sets hideDialog.
    // After that the submit button is not offered again on this screen while its state lives. The
    // lambda is rebuilt only when one of its three keys changes.
    val confirmCb =
        remember(
            tryNotify,
            metadata,
            confirmType,
        ) {
          {
            tryNotify(metadata, confirmType)
            showDialog = false
            hideDialog = true
          }
        }
    // Dismissing only closes the dialog. hideDialog stays unchanged, so the submit button remains
    // available.
    val dismissCb = remember { { showDialog = false } }
    LegalDeclarationDialog(
        confirmMsg = declarationText,
        confirmButtonText = "AGREE and SUBMIT",
        onConfirm = confirmCb,
        onDismiss = dismissCb,
    )
  }
}

@Composable
private fun generateTaxCalcSections(
    activeAccount: ActiveAccount,
    showJourneyProgress: Boolean,
    obligation: FinalDeclarationObligation?,
    submissionProgress: SubmissionProgress,
    calculation: IndividualCalculation,
    onDismiss: (String, String) -> Unit,
    onSubmit: (List<BufferedImage>) -> Unit,
    onNavigateToErrorConsole: () -> Unit
) {
    TaxCalculationDialog(
        activeAccount,
        showJourneyProgress,
        obligation,
        submissionProgress,
        calculation,
        onDismiss,
        onSubmit,
        onNavigateToErrorConsole
    )
}

/**
 * Status block for a submission: optional identity rows, a status message, a divider, an optional
 * test-mode banner and a disclaimer tied to the end of the calculation period.
 */
@Composable
private fun taxCalcColumn(
    showJourneyProgress: Boolean,
    animateStatus: Boolean,
    metadata: IndividualCalculation.Metadata,
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation?,
    submissionProgress: SubmissionProgress,
    sectionCard: ColumnScope
) {
    // The identity rows appear only when showJourneyProgress is true. When it is false, the block
    // starts with the status message.
    if (showJourneyProgress) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.padding(16.dp).widthIn(max = 400.dp)) {
                LabelledValue("Name", activeAccount.displayName)
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation?.period ?: "")
                LabelledValue("Due by", obligation?.dueBy ?: "")
                LabelledValue("Status", obligation?.status ?: "")
            }
        }
    }

    Row(modifier = Modifier.padding(start = 16.dp), verticalAlignment = Alignment.Top) {
        // 0: still waiting, 1: submission succeeded, 2: submission failed
        val (message, statusColor) = when (statusIndex(submissionProgress, 0)) {
            // A null color later becomes Color.Unspecified, so the waiting text keeps the default
            // text color.
            0 -> "Waiting for HMRC response..." to null
            // The cast holds only because statusIndex returns 1 for a Success; any
            // other pairing would throw ClassCastException here.
            1 -> "${AgentPaths.formatTimestamp((submissionProgress as SubmissionProgress.Success).instant, false)} 100PcMTD - Successful ${if (submissionProgress.testMode) "test" else ""} Final Tax submission with ID : ${submissionProgress.resultId}" to AppColors.swatch8

            // As above, index 2 must mean Failure, or this cast throws.
            2 -> "${AgentPaths.formatTimestamp((submissionProgress as SubmissionProgress.Failure).instant, false)} 100PcMTD - Failed Final Tax submission : ${submissionProgress.error.message}" to AppColors.swatch13
            else -> null to null
        }
        // Nothing is drawn for the -1 case, so the row stays empty.
        if (message != null) {
            Text(
                text = message,
                color = statusColor ?: Color.Unspecified,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }

    HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))
    // The test-mode banner depends on animateStatus alone, not on submissionProgress.testMode.
    if (animateStatus) {
        TitleLarge("Test mode: This tax calculation is just a canned example from HMRC")
    }
    TitleLarge("Disclaimer")
    // The disclaimer's cut-off date is the metadata's periodTo, formatted by DateFormatter.
    TitleMedium("This calculation is only based on information HMRC have received about your income and expenses to ${DateFormatter.formatDate(metadata.periodTo)}. This may change as we receive further information about you during the tax year")
}

// The submission's place among waiting, success and failure, counted from [first]; -1 when none
// of them.
private fun statusIndex(progress: SubmissionProgress, first: Int): Int = when (progress) {
    is SubmissionProgress.HmrcWait -> first
    is SubmissionProgress.Success -> first + 1
    is SubmissionProgress.Failure -> first + 2
    else -> -1
}

/**
 * Puts the status block inside a SectionCard and passes the card's ColumnScope along.
 */
@Composable
internal fun taxCalcContent(
    showJourneyProgress: Boolean,
    animateStatus: Boolean,
    metadata: IndividualCalculation.Metadata,
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation?,
    submissionProgress: SubmissionProgress
) {
    SectionCard {
        taxCalcColumn(
            showJourneyProgress,
            animateStatus,
            metadata,
            activeAccount,
            obligation,
            submissionProgress,
            this
        )
    }
}

// ─── Public API ────────────────────────────────────────────────────────────────

/**
 * Savings and gains totals, followed by per-source tables for UK and foreign
 * savings when those lists are present and non-empty.
 */
@Composable
fun SavingsAndGainsContent(
    income: IndividualCalculation.Calculation.SavingsAndGainsIncome,
    scope: ColumnScope
) {
    SectionHeader("Savings & Gains Income")

    // Only totals that are non-null become rows. If all three are null, InfoTable receives an
    // empty list.
    val rows = buildList {
        income.totalChargeableSavingsAndGains?.let { add("Total Chargeable Savings & Gains" to formatWholePounds(it)) }
        income.totalUkSavingsAndGains?.let         { add("Total UK Savings & Gains"         to formatWholePounds(it)) }
        income.chargeableForeignSavingsAndGains?.let { add("Chargeable Foreign Savings & Gains" to formatWholePounds(it)) }
    }
    InfoTable(rows)

    // Missing name, gross, net or tax values show as "—", so every row keeps five cells to match
    // the headers.
    income.ukSavingsAndGainsIncome?.takeIf { it.isNotEmpty() }?.let { gains ->
        TaxCalcSubSectionHeader("UK Savings & Gains")
        TaxBandTable(
            headers = listOf("Type", "Name", "Gross", "Net", "Tax Deducted"),
            rows = gains.map { g ->
                listOf(g.incomeSourceType, g.incomeSourceName ?: "—",
                    g.grossIncome?.let { formatPounds(it) } ?: "—",
                    g.netIncome?.let { formatPounds(it) } ?: "—",
                    g.taxDeducted?.let { formatPounds(it) } ?: "—")
            }
        )
    }

    // The country code is used as it is, with no placeholder, unlike the optional amounts.
    income.foreignSavingsAndGainsIncome?.takeIf { it.isNotEmpty() }?.let { gains ->
        TaxCalcSubSectionHeader("Foreign Savings & Gains")
        TaxBandTable(
            headers = listOf("Type", "Country", "Gross", "Net", "Tax Deducted"),
            rows = gains.map { g ->
                listOf(g.incomeSourceType, g.countryCode,
                    g.grossIncome?.let { formatPounds(it) } ?: "—",
                    g.netIncome?.let { formatPounds(it) } ?: "—",
                    g.taxDeducted?.let { formatPounds(it) } ?: "—")
            }
        )
    }
}

/**
 * Puts the savings content in a SectionCard. The other `…Section` functions below follow the same
 * pattern for their own content.
 */
@Composable
fun SavingsAndGainsSection(income: IndividualCalculation.Calculation.SavingsAndGainsIncome) =
    SectionCard { SavingsAndGainsContent(income, this) }

@Composable
fun ChargeableEventGainsContent(
    income: IndividualCalculation.Calculation.ChargeableEventGainsIncome,
    scope: ColumnScope
) {
    SectionHeader("Chargeable Event Gains Income")
    val rows = buildList {
        // These totals are integers, so they use whole-pound formatting with thousands grouping.
        income.totalOfAllGains?.let                                { add("Total of All Gains"                                    to formatWholePounds(it)) }
        income.totalGainsWithTaxPaid?.let                          { add("Total Gains with Tax Paid"                             to formatWholePounds(it)) }
        income.totalGainsWithNoTaxPaidAndVoidedIsa?.let            { add("Total Gains (No Tax Paid / Voided ISA)"                to formatWholePounds(it)) }
        income.totalForeignGainsOnLifePoliciesTaxPaid?.let         { add("Foreign Gains on Life Policies (Tax Paid)"             to formatWholePounds(it)) }
        income.totalForeignGainsOnLifePoliciesNoTaxPaid?.let       { add("Foreign Gains on Life Policies (No Tax Paid)"          to formatWholePounds(it)) }
    }
    InfoTable(rows)
}

@Composable
fun ChargeableEventGainsSection(income: IndividualCalculation.Calculation.ChargeableEventGainsIncome) =
    SectionCard { ChargeableEventGainsContent(income, this) }

@Composable
fun StateBenefitsContent(
    income: IndividualCalculation.Calculation.StateBenefitsIncome,
    scope: ColumnScope
) {
    SectionHeader("State Benefits Income")
    val rows = buildList {
        // These amounts are Doubles and are shown with two decimals.
        income.totalStateBenefitsIncome?.let                       { add("Total State Benefits Income"                       to formatPounds(it)) }
        income.totalStateBenefitsTaxPaid?.let                      { add("Total State Benefits Tax Paid"                     to formatPounds(it)) }
        income.totalStateBenefitsIncomeExcStatePensionLumpSum?.let { add("State Benefits Income (excl. State Pension Lump Sum)"  to formatPounds(it)) }
    }
    InfoTable(rows)
}

@Composable
fun StateBenefitsSection(income: IndividualCalculation.Calculation.StateBenefitsIncome) =
    SectionCard { StateBenefitsContent(income, this) }

/**
 * The four private `…Content` functions below differ only in the title they pass to
 * IncomeTaxComponentSection.
 */
@Composable
private fun savingsAndGainsContent(
    component: IncomeTaxComponent,
    scope: ColumnScope,
) {
    IncomeTaxComponentSection("Savings & Gains", component)
}

/**
 * Puts the savings and gains tax component in a card.
 */
@Composable
internal fun savingsAndGainsSection(component: IncomeTaxComponent) =
    SectionCard { savingsAndGainsContent(component, this) }

@Composable
private fun dividendsContent(
    component: IncomeTaxComponent,
    scope: ColumnScope,
) {
    IncomeTaxComponentSection("Dividends", component)
}

/**
 * Puts the dividends tax component in a card.
 */
@Composable
internal fun dividendsSection(component: IncomeTaxComponent) =
    SectionCard { dividendsContent(component, this) }

@Composable
private fun lumpSumsContent(
    component: IncomeTaxComponent,
    scope: ColumnScope,
) {
    IncomeTaxComponentSection("Lump Sums", component)
}

/**
 * Puts the lump sums tax component in a card.
 */
@Composable
internal fun lumpSumsSection(component: IncomeTaxComponent) =
    SectionCard { lumpSumsContent(component, this) }

@Composable
private fun lifePolicyGainsContent(
    component: IncomeTaxComponent,
    scope: ColumnScope,
) {
    IncomeTaxComponentSection("Gains on Life Policies", component)
}

/**
 * Puts the life policy gains tax component in a card.
 */
@Composable
internal fun lifePolicyGainsSection(component: IncomeTaxComponent) =
    SectionCard { lifePolicyGainsContent(component, this) }

@Composable
private fun nicsContent(
    nics: Calculation.TaxCalculation.Nics,
    scope: ColumnScope,
) {
    // Rows follow a fixed order: Class 2 details, then Class 4 details, then the overall total.
    // Each group appears only when its object is non-null.
    SectionHeader("National Insurance Contributions")
    val rows = buildList {
        nics.class2Nics?.let {
            // This flag is not nullable, so the row appears whenever Class 2 data exists. The
            // fields after it are added only when present.
            add("Class 2 — Under Small Profit Threshold" to if (it.underSmallProfitThreshold) "Yes" else "No")
            it.underLowerProfitThreshold?.let { ulpt ->
                add("Class 2 — Under Lower Profit Threshold" to if (ulpt) "Yes" else "No")
            }
            it.weeklyRate?.let { r -> add("Class 2 Weekly Rate" to formatPounds(r)) }
            it.weeks?.let { w -> add("Class 2 Weeks" to "$w") }
            it.amount?.let { amount -> add("Class 2 Amount" to formatPounds(amount)) }
        }
        nics.class4Nics?.let {
            it.totalIncomeLiableToClass4Charge?.let { inc -> add("Income Liable to Class 4" to formatWholePounds(inc)) }
            it.totalIncomeChargeableToClass4?.let { inc -> add("Income Chargeable to Class 4" to formatWholePounds(inc)) }
            // The Class 4 total is always added when Class 4 data exists, after any income rows
            // that are present.
            add("Class 4 Total Amount" to formatPounds(it.totalAmount))
        }
        nics.totalNic?.let { add("Total NIC" to formatPounds(it)) }
    }
    InfoTable(rows)
}

@Composable
internal fun nicsSection(nics: Calculation.TaxCalculation.Nics) =
    SectionCard { nicsContent(nics, this) }

@Composable
private fun class4NicBandsContent(
    list: List<Calculation.TaxCalculation.Nics.Class4Nics.Nic4Band>,
    scope: ColumnScope,
) {
    // Four columns, so each takes a quarter of the width. The rate is shown with "%" appended.
    TaxCalcSubSectionHeader("Class 4 NIC Bands")
    TaxBandTable(
        headers = listOf("Band", "Rate", "Income", "Amount"),
        rows = list.map { listOf(it.name, "${it.rate}%", formatPounds(it.income), formatPounds(it.amount)) },
    )
}

@Composable
internal fun class4NicBandsSection(list: List<Calculation.TaxCalculation.Nics.Class4Nics.Nic4Band>) =
    SectionCard { class4NicBandsContent(list, this) }

// Capital gains, overall tax liability and reliefs sections of the tax calculation.
// Declared elsewhere in the package:
//   @Composable fun SectionHeader(title: String)
//   @Composable fun InfoTable(rows: List<Pair<String, String>>)
//   @Composable fun TaxCalcSubSectionHeader(title: String)
//   @Composable fun TaxBandTable(header: List<String>, rows: List<List<String>>)
//   @Composable fun SectionCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit)
//   @Composable fun CapitalGainsTaxSection(capitalGains: CapitalGainsTax, scope: ColumnScope)
//   fun formatPounds(amount: Double): String
//   fun formatWholePounds(amount: Int): String

@Composable
private fun ColumnScope.OverallTaxLiabilitySection(calculation: IndividualCalculation.Calculation.TaxCalculation) {
    // The first row is always present, and every other liability row is added only when its value
    // is non-null.
    SectionHeader("Overall Tax Liability")
    InfoTable(
        buildList {
            add("Total Income Tax & NICs Due" to formatPounds(calculation.totalIncomeTaxAndNicsDue))
            calculation.totalIncomeTaxNicsCharged?.let { add("Total Income Tax & NICs Charged" to formatPounds(it)) }
            calculation.totalTaxDeductedBeforeCodingOut?.let { add("Tax Deducted Before Coding Out" to formatPounds(it)) }
            calculation.saUnderpaymentsCodedOut?.let { add("SA Underpayments Coded Out" to formatPounds(it)) }
            calculation.totalTaxDeducted?.let { add("Total Tax Deducted" to formatPounds(it)) }
            calculation.totalStudentLoansRepaymentAmount?.let { add("Student Loans Repayment" to formatPounds(it)) }
            calculation.totalAnnuityPaymentsTaxCharged?.let { add("Annuity Payments Tax" to formatPounds(it)) }
            calculation.totalRoyaltyPaymentsTaxCharged?.let { add("Royalty Payments Tax" to formatPounds(it)) }
            calculation.totalIncomeTaxAndNicsAndCgt?.let { add("Total Income Tax, NICs & CGT" to formatPounds(it)) }
        }
    )
}

@Composable
internal fun TaxLiabilitySection(calculation: IndividualCalculation.Calculation.TaxCalculation) {
    SectionCard {
        OverallTaxLiabilitySection(calculation)
    }
}

@Composable
internal fun ColumnScope.ReliefsSection(reliefs: IndividualCalculation.Calculation.Reliefs) {
    SectionHeader("Reliefs")
    reliefs.residentialFinanceCosts?.let { rfc ->
        TaxCalcSubSectionHeader("Residential Finance Costs")
        InfoTable(
            buildList {
                rfc.adjustedTotalIncome?.let { add("Adjusted Total Income" to formatPounds(it)) }
                rfc.totalAllowableAmount?.let { add("Total Allowable Amount" to formatPounds(it)) }
                rfc.relievableAmount?.let { add("Relievable Amount" to formatPounds(it)) }
                // The rate is shown as its string form with "%" appended rather than through
                // formatPounds.
                rfc.rate?.let { add("Rate" to "$it%") }
                rfc.totalResidentialFinanceCostsRelief?.let { add("Total Relief" to formatPounds(it)) }
            }
        )
    }
    reliefs.foreignTaxCreditRelief?.let { ftcr ->
        TaxCalcSubSectionHeader("Foreign Tax Credit Relief")
        InfoTable(
            buildList {
                ftcr.customerCalculatedRelief?.let { add("Customer Calculated" to if (it) "Yes" else "No") }
                ftcr.totalForeignTaxCreditRelief?.let { add("Total FTCR" to formatPounds(it)) }
                ftcr.foreignTaxCreditReliefOnProperty?.let { add("On Property" to formatPounds(it)) }
                ftcr.foreignTaxCreditReliefOnDividends?.let { add("On Dividends" to formatPounds(it)) }
                ftcr.foreignTaxCreditReliefOnSavings?.let { add("On Savings" to formatPounds(it)) }
                ftcr.foreignTaxCreditReliefOnForeignIncome?.let { add("On Foreign Income" to formatPounds(it)) }
            }
        )
    }
    // Shown only when both the relief object and its amount are non-null.
    reliefs.topSlicingRelief?.amount?.let { amount ->
        InfoTable(listOf("Top Slicing Relief" to formatPounds(amount)))
    }
    reliefs.basicRateExtension?.let { bre ->
        TaxCalcSubSectionHeader("Basic Rate Extension")
        InfoTable(
            buildList {
                bre.totalBasicRateExtension?.let { add("Total Basic Rate Extension" to formatPounds(it)) }
                // Gift aid relief is an integer, so it is shown in whole pounds with grouping,
                // while the other rows use two decimals.
                bre.giftAidRelief?.let { add("Gift Aid Relief" to formatWholePounds(it)) }
                bre.pensionContributionReliefs?.let { add("Pension Contribution Reliefs" to formatPounds(it)) }
            }
        )
    }
    reliefs.giftAidTaxReductionWhereBasicRateDiffers?.amount?.let { amount ->
        InfoTable(listOf("Gift Aid Tax Reduction (Basic Rate Differs)" to formatPounds(amount)))
    }
    // Skipped when the list is null or empty. Missing values show as an em dash, so each row keeps
    // five cells to match the headers.
    reliefs.reliefsClaimed?.takeIf { it.isNotEmpty() }?.let { claims ->
        TaxCalcSubSectionHeader("Reliefs Claimed")
        val rows = claims.map { r ->
            listOf(
                r.type,
                r.amountClaimed?.let { formatPounds(it) } ?: "\u2014",
                r.allowableAmount?.let { formatPounds(it) } ?: "\u2014",
                r.amountUsed?.let { formatPounds(it) } ?: "\u2014",
                r.rate?.let { "$it%" } ?: "\u2014"
            )
        }
        TaxBandTable(listOf("Type", "Claimed", "Allowable", "Used", "Rate"), rows)
    }
}

/**
 * Puts the capital gains section in a card and passes the card's ColumnScope.
 */
@Composable
internal fun CapitalGainsTaxCard(tax: IndividualCalculation.Calculation.TaxCalculation.CapitalGainsTax) {
    SectionCard {
        CapitalGainsTaxSection(tax, this)
    }
}

// This file holds part of the tax calculation dialog's section builders. It renders the
// construction industry, allowance, pension, other input and calculation summary sections.
// Members used here and declared elsewhere in the class:
//   TaxCalcSubSectionHeader(title: String)
//   TaxBandTable(header: List<String>, rows: List<List<String>>)
//   kvSection(content: @Composable ColumnScope.() -> Unit), its first parameter left at its default
//   formatPounds(amount)
internal fun cisContractorsSection(list: List<IndividualCalculation.Inputs.CisContractor>): @Composable () -> Unit = {
    SectionCard {
        // Returns a lambda rather than composing directly, so the section can sit in a list such
        // as the one PopulateList consumes. Each contractor gets a subheader, an identity table
        // and an optional deductions table.
        SectionHeader("Construction Industry Scheme")
        list.forEachIndexed { index, contractor ->
            val title = contractor.contractorName ?: contractor.employerRef
            TaxCalcSubSectionHeader(title)
            InfoTable(buildList {
                add("Employer Ref" to contractor.employerRef)
                contractor.contractorName?.let { add("Contractor Name" to it) }
            })
            // The deductions table is drawn only when there is period data, so no header-only
            // table appears.
            if (contractor.periodData.isNotEmpty()) {
                TaxBandTable(
                    headers = listOf("Period", "Source", "Deduction"),
                    rows = contractor.periodData.map { pd ->
                        listOf(
                            DateFormatter.formatPeriod(pd.deductionFromDate, pd.deductionToDate),
                            pd.source,
                            formatPounds(pd.deductionAmount)
                        )
                    }
                )
            }
            // Dividers go only between contractors. With three contractors, one follows index 0
            // and another follows index 1, and none follows the last.
            if (index < list.lastIndex) {
                HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
            }
        }
    }
}

/**
 * One row per input. A missing submitted timestamp shows as "—".
 */
internal fun allowancesSection(list: List<IndividualCalculation.Inputs.AllowancesReliefsAndDeductionsInput>): @Composable () -> Unit = {
    SectionCard {
        SectionHeader("Allowances, Reliefs & Deductions (Inputs)")
        TaxBandTable(
            headers = listOf("Type", "Source", "Submitted"),
            rows = list.map { item ->
                listOf(item.type, item.source, item.submittedTimestamp ?: "—")
            }
        )
    }
}

/**
 * Like the allowances table, but reads the submissionTimestamp field.
 */
internal fun pensionSection(list: List<IndividualCalculation.Inputs.PensionContributionAndChargeInput>): @Composable () -> Unit = {
    SectionCard {
        SectionHeader("Pension Contribution & Charges (Inputs)")
        TaxBandTable(
            headers = listOf("Type", "Source", "Submitted"),
            rows = list.map { item ->
                listOf(item.type, item.source, item.submissionTimestamp ?: "—")
            }
        )
    }
}

/**
 * Two columns, so each takes half the width. A missing date shows as "—".
 */
internal fun otherInputsSection(list: List<IndividualCalculation.Inputs.OtherInput>): @Composable () -> Unit = {
    SectionCard {
        SectionHeader("Other Inputs")
        TaxBandTable(
            headers = listOf("Type", "Submitted On"),
            rows = list.map { item ->
                listOf(item.type, item.submittedOn ?: "—")
            }
        )
    }
}

/**
 * The first six rows are always present. The three timestamps are added only when non-null, each
 * formatted by DateFormatter.
 */
internal fun calculationSummarySection(meta: IndividualCalculation.Metadata): @Composable () -> Unit = {
    SectionCard {
        SectionHeader("Calculation Summary")
        InfoTable(buildList {
            add("Calculation ID" to meta.calculationId)
            add("Tax Year" to meta.taxYear)
            add("Type" to meta.calculationType)
            add("Reason" to meta.calculationReason)
            add("Requested By" to meta.requestedBy)
            add("Period" to DateFormatter.formatPeriod(meta.periodFrom, meta.periodTo))
            meta.calculationTimestamp?.let { add("Calculated" to DateFormatter.formatDateTime(it)) }
            meta.finalisationTimestamp?.let { add("Finalised" to DateFormatter.formatDateTime(it)) }
            meta.confirmationTimestamp?.let { add("Confirmed" to DateFormatter.formatDateTime(it)) }
        })
    }
}

/**
 * Shows the plan type string unchanged.
 */
private fun IndividualCalculation.Inputs.PersonalInformation.StudentLoanPlan.readableName(): CharSequence = planType

@Composable
private fun ColumnScope.personalInformationSection(
  information: IndividualCalculation.Inputs.PersonalInformation
) {
  // Identifier and tax regime are always listed. Every other field becomes a row only when it is
  // non-null, and the finished list is handed to InfoTable.
  SectionHeader("Personal Information")
  buildList {
    add("Identifier" to information.identifier)
    add("Tax Regime" to information.taxRegime)
    information.dateOfBirth?.let { add("Date of Birth" to DateFormatter.formatDate(it)) }
    information.statePensionAgeDate?.let { add("State Pension Age Date" to DateFormatter.formatDate(it)) }
    information.itsaStatus?.let { add("ITSA Status" to it) }
    information.uniqueTaxpayerReference?.let { add("UTR" to it) }
    information.marriageAllowance?.let { add("Marriage Allowance" to it) }
    information.class2VoluntaryContributions?.let { add("Class 2 Voluntary Contributions" to if (it) "Yes" else "No") }
    // Several plans are joined into one cell separated by ", ". An empty list adds no row.
    information.studentLoanPlan?.takeIf { it.isNotEmpty() }?.let { plans ->
      add("Student Loan Plan(s)" to plans.joinToString(", ") { it.readableName() })
    }
  }
    .let { InfoTable(rows = it) }
}

/**
 * Puts the personal information in a card, and its ColumnScope satisfies the extension receiver.
 */
@Composable
internal fun personalInformationCard(information: IndividualCalculation.Inputs.PersonalInformation) {
  SectionCard {
    personalInformationSection(information)
  }
}

/**
 * Table row where every cell is bold and right-aligned, unlike TaxBandTable, which left-aligns the
 * first column. The caller supplies the shared weight, so column widths depend on it matching the
 * table's header weight.
 */
@Composable
private fun taxBandRow(values: List<String>, weight: Float) {
  Row(
    modifier = Modifier.fillMaxWidth().padding(8.dp),
    verticalAlignment = Alignment.Top,
    horizontalArrangement = Arrangement.Start
  ) {
    values.forEach { value ->
      Text(
        text = value,
        textAlign = TextAlign.End,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.weight(weight)
      )
    }
  }
}
