/*
 * Shows a final-declaration panel that sets PAYE and related employment data from the user's file
 * against the records HMRC holds, with a button to push updates and a print action. EmploymentsTab
 * keeps the user's display toggles and derives the effective DisplayControl from whether the model
 * reports the two sides as aligned. It passes that control to EmploymentsContent, which draws the
 * header, the status or action row, any error or loading state, and then the scrollable sections.
 * Printing composes EmploymentsContent a second time with isPrint set, which hides the buttons and
 * adds page margins. Each section chooses between an empty message, a file-versus-HMRC comparison,
 * or an HMRC-only listing that appears when showUnchanged is on.
 */
package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.awt.image.BufferedImage

import uk.co.norviria.pcmtd.data.FinalDeclarationObligation
import uk.co.norviria.pcmtd.data.finalreturn.EmploymentIncomeDS
import uk.co.norviria.pcmtd.data.finalreturn.EmploymentsDataModel

@Composable
fun EmploymentsTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    employmentsDataModel: EmploymentsDataModel?,
    submissionProgress: SubmitStatus,
    onUpdateHMRC: () -> Unit,
    onPrint: (List<BufferedImage>) -> Unit,
    onClose: () -> Unit
) {
    // A null model, which shows the loading spinner further down, counts as not aligned, so the
    // tab starts in compare mode.
    val aligned = employmentsDataModel?.isAligned ?: false
    // remember has no key, so the toggles are built only once. The starting showUnchanged comes
    // from aligned at the first composition, and a later change to aligned does not reset it.
    var displayRaw by remember { mutableStateOf(DisplayControl(showFilePath = false, showSheetName = false, showUnchanged = aligned)) }
    // This is derived again on every recomposition. When aligned, compareWithPrevious is false and
    // showUnchanged is forced on whatever the user chose; for example, aligned true with a stored
    // showUnchanged false gives true. When not aligned, the user's toggle stands.
    val displayControl = displayRaw.copy(compareWithPrevious = aligned.not(), showUnchanged = aligned || displayRaw.showUnchanged)
    // Any control handed back by the chip row is stored as the raw value, and the line above
    // re-applies the aligned overrides to it on the next recomposition.
    EmploymentsContent(activeAccount, obligation, employmentsDataModel, submissionProgress, displayControl, { displayRaw = it }, onUpdateHMRC, {
        DialogHeaderActions({
            // Render a print-layout copy of the tab for the print callback
            onPrint(listOf(PrintUtil.renderToImage {
                // The print copy passes no change, update or header callbacks, so the no-op
                // defaults apply. isPrint also keeps the update button and header actions out of
                // the image.
                EmploymentsContent(activeAccount, obligation, employmentsDataModel, submissionProgress, displayControl.copy(isPrint = true))
            }))
        }, onClose)
    })
}

@Composable
private fun EmploymentsContent(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    employmentsDataModel: EmploymentsDataModel?,
    submissionProgress: SubmitStatus,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onUpdateHMRC: () -> Unit = {},
    headerActions: @Composable () -> Unit = {}
) {
    // The scroll position belongs to this composition, so the separate print composition starts at
    // the top.
    val scrollState = rememberScrollState()
    // All three error values are null while the model is still null. The spinner branch further
    // down handles that state.
    val dataError = employmentsDataModel?.dataError
    val hmrcError = employmentsDataModel?.hmrcError
    val validationError = employmentsDataModel?.validationError
    val aligned = employmentsDataModel?.isAligned ?: false

    Column(
        Modifier.fillMaxSize().then(if (displayControl.isPrint) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("PAYE Employments", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
            Spacer(Modifier.weight(1f))
            // The weighted spacer before this pushes the actions to the right edge, and they are
            // left out of print.
            if (displayControl.isPrint.not()) headerActions()
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.padding(16.dp).widthIn(max = 400.dp)) {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }
            // While the HMRC update is running, a spinner takes the place of both the button and
            // the status text.
            if (submissionProgress is SubmissionProgress.HmrcWait) {
                Spacer(Modifier.width(48.dp))
                CircularProgressIndicator(modifier = Modifier.size(32.dp))
                Text("Updating HMRC records...", Modifier.padding(start = 16.dp))
            } else if (dataError == null && hmrcError == null && validationError == null && employmentsDataModel != null) {
                // Both button labels call the same onUpdateHMRC callback; only the wording changes
                // with alignment.
                val (buttonText, statusText) = if (aligned) {
                    "Refresh" to "✅ HMRC records match my file data"
                } else {
                    "Update HMRC Records" to "❌ HMRC records need updating"
                }
                if (displayControl.isPrint.not()) {
                    Spacer(Modifier.width(48.dp))
                    Button(onClick = { onUpdateHMRC() }) {
                        Text(buttonText)
                    }
                }
                Text(statusText, Modifier.padding(start = 16.dp))
            }
        }
        // A failed update is reported under the header with its timestamp and message, whatever
        // the rest of the state is.
        if (submissionProgress is SubmissionProgress.Failure)
            Text("${AgentPaths.formatTimestamp(submissionProgress.instant, false)} - Update failed : ${submissionProgress.error.message}", Modifier.padding(start = 16.dp), color = AppColors.swatch13)
        HorizontalDivider(Modifier.padding(top = 16.dp, bottom = 16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Row is inline, so this return leaves EmploymentsContent itself. Errors are checked
            // in the order data, HMRC, validation, only the first one found is shown, and the
            // spinner and sections below are skipped.
            dataError?.let {
                ErrorSection("Employments data load error :", it)
                return
            }
            hmrcError?.let {
                ErrorSection("Employments HMRC fetch error :", it)
                return
            }
            validationError?.let {
                Column {
                    TitleMedium("Employments Logic error :")
                    Spacer(Modifier.height(8.dp))
                    Text(it)
                    // This return also exits the whole composable, through the inline Column and
                    // Row.
                    return
                }
            }
        }
        // A null model means the data is still loading, so a spinner stands in for the sections.
        if (employmentsDataModel == null) {
            CircularProgressIndicator()
        } else {
            // The middle column header and the chip option both depend on alignment: a single
            // value column with "hideUnchanged" when aligned, or an old-to-new column with
            // "hideNotPresent" when not.
            DataTitleChipButtonsRow(listOf("Description", if (aligned) "Value" else "Old Data -> New Data", "Ref"), displayControl, onDisplayControlChange, if (aligned) listOf("hideUnchanged") else listOf("hideNotPresent"))
            // The weight gives the scroll area all remaining height, so the scrollbar can fill it
            // at the right edge.
            Box(Modifier.weight(1f)) {
                Column(Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 2.dp).verticalScroll(scrollState), Arrangement.spacedBy(16.dp)) {
                    // Only the PAYE list is replaced by the message; the non-PAYE and other-income
                    // sections are always composed.
                    if (employmentsDataModel.hasNoEmployments()) Text("No Employments have been declared")
                    else EmploymentsSection(employmentsDataModel, displayControl)
                    NonPayeEmploymentSection(employmentsDataModel, displayControl)
                    OtherEmploymentIncomeSection(employmentsDataModel, displayControl)
                }
                VerticalScrollbar(rememberScrollbarAdapter(scrollState), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
            }
        }
    }
}

/**
 * Reads employmentsDataModel.changes, a map from action labels to lists of (new file data, current
 * HMRC record) pairs. It renders additions, then removal-style actions, then detailed updates,
 * then unchanged records split by source.
 */
@Composable
fun EmploymentsSection(employmentsDataModel: EmploymentsDataModel, displayControl: DisplayControl) {
    TitleMedium("Employments")
    Column(Modifier.padding(start = 16.dp)) {
        val changes = employmentsDataModel.changes

        // For additions only the file side is used, so just the employer name appears, marked
        // "New".
        changes["Add"]
            ?.run {
                forEach { (newData, _) ->
                    Spacer(Modifier.height(8.dp))
                    SourceComparisonRow(newData?.employerName ?: "", "", "New", "", displayControl)
                }
            }

        // These labels show the HMRC record together with the action label. A record with no
        // cessation date shows only its start, otherwise "start to end".
        listOf("Delete", "DeleteAmount", "Ignore", "Unignore").forEach { label ->
            changes[label]?.run {
                forEach { (_, current) ->
                    Spacer(Modifier.height(8.dp))
                    val start = current?.startDate?.let { DateFormatter.formatDate(it) }
                    val end = current?.cessationDate?.let { DateFormatter.formatDate(it) }
                    val period = if (end == null) start else "$start to $end"
                    SourceComparisonRow("${current?.employerName} started $period", "", label, "", displayControl)
                }
            }
        }

        // The four update lists are joined in this order into one list. If all are empty, takeIf
        // gives null and no "Requiring Updates" heading is drawn.
        changes["Update"]
            .orEmpty()
            .let { updates ->
                updates + changes["UpdateFinancialDetails"].orEmpty()
            }.let { updates ->
                updates + changes["UpdateStudentLoanBiK"].orEmpty()
            }.let { updates ->
                updates + changes["UpdateDirectorshipAndDividendInfo"].orEmpty()
            }
            .takeIf { it.isNotEmpty() }
            ?.let { updates ->
                Spacer(Modifier.height(20.dp))
                TitleMedium("Requiring Updates")
                updates.forEach { (new, current) ->
                    checkNotNull(new)
                    checkNotNull(current)
                    // show comparisons
                    Spacer(Modifier.height(8.dp))
                    SourceLabelRow(current.employerName, displayControl)
                    // Employer Ref
                    current.employerRef?.let {
                        SourceValueRow("Employer Ref", it, "HMRC", displayControl)
                    }
                    // Start Date
                    SourceValueRow("Start Date", DateFormatter.formatDate(current.startDate ?: "n/a"), "HMRC", displayControl)
                    // End Date
                    if (current.cessationDate != new.cessationDate) {
                        val currentEnd = current.cessationDate?.let { DateFormatter.formatDate(it) }
                        val newEnd = new.cessationDate?.let { DateFormatter.formatDate(it) } ?: "absent"
                        // A missing entry or cell reference shows as "data".
                        val ref = new.dataStruct.getDataEntry("cessationDate")?.value?.cellReference
                        SourceComparisonRow("End Date", currentEnd, newEnd, ref ?: "data", displayControl)
                    } else {
                        current.cessationDate?.let { date ->
                            SourceValueRow("End Date", DateFormatter.formatDate(date), "HMRC", displayControl)
                        }
                    }
                    // Ignored/Date Ignored
                    val currIgnore = (current.dateIgnored != null)
                    // For example, HMRC has dateIgnored set and the file has ignore = false, which
                    // gives a "True" to "False" comparison row.
                    if (new.ignore != null && currIgnore != new.ignore) {
                        val currentIgnore = if (currIgnore) "True" else "False"
                        val newIgnore = if (new.ignore == true) "True" else "False"
                        val ref = new.dataStruct.getDataEntry("ignore")?.value?.cellReference
                        SourceComparisonRow("Ignored", currentIgnore, newIgnore, ref ?: "data", displayControl)
                    } else {
                        current.dateIgnored?.let { date ->
                            SourceValueRow("Date Ignored", DateFormatter.formatDate(date), "HMRC", displayControl)
                        }
                    }
                    // Payroll ID
                    if (new.payrollId != null && current.payrollId != new.payrollId) {
                        val currentPayrollId = current.payrollId.toString()
                        val newPayrollId = new.payrollId.toString()
                        val ref = new.dataStruct.getDataEntry("payrollId")?.value?.cellReference
                        SourceComparisonRow("Payroll ID", currentPayrollId, newPayrollId, ref ?: "data", displayControl)
                    } else {
                        current.payrollId?.let { id ->
                            SourceValueRow("Payroll ID ", id, "HMRC", displayControl)
                        }
                    }
                    // Occupation Pension
                    if (current.occupationalPension != (new.occupationalPension ?: false)) {
                        val currentPension = if (current.occupationalPension) "Yes" else "No"
                        val newPension = if (new.occupationalPension ?: false) "Yes" else "No"
                        val ref = new.dataStruct.getDataEntry("occupationalPension")?.value?.cellReference
                        SourceComparisonRow("Occupational Pension", currentPension, newPension, ref ?: "data", displayControl)
                    } else {
                        SourceValueRow("Occupational Pension", if (current.occupationalPension) "Yes" else "No", "HMRC", displayControl)
                    }
                    // Submitted on
                    current.submittedOn?.let { date ->
                        SourceValueRow("Submitted On", DateFormatter.formatDate(date), "HMRC", displayControl)
                    }
                    // HMRC financial figures come from financialDetail and the file's figures from
                    // employment. A null on either side becomes an empty set, so its entries
                    // compare against nothing.
                    val currentDataEntries = current.financialDetail?.dataStruct?.dataEntries ?: emptySet()
                    val newDataEntries = new.employment?.dataStruct?.dataEntries ?: emptySet()
                    entryComparisonRows("", currentDataEntries, newDataEntries, displayControl)
                    // Student Loans BenefitsInKind
                    Spacer(Modifier.height(16.dp))
                    StudentLoanBenefitsInKindSection(new.studentLoanBenefits, current.studentLoanBenefitsInKind, displayControl)
                    // Directorship and Dividend Information
                    Spacer(Modifier.height(16.dp))
                    DirectorshipAndDividendSection(new.directorshipAndDividendInformation, current.directorshipAndDividendInfo, displayControl)
                }
            }
        // Unchanged pairs go to the HMRC group when sourceOf(current) is exactly true; false or
        // null puts them in the customer group.
        val (hmrcSources, customerSources) = changes["Unaltered"]
            ?.partition { employmentsDataModel.sourceOf(it.second) == true }
            ?: Pair(emptyList(), emptyList())
        // The index picks the heading: 0 is the HMRC group and 1 is the customer group.
        listOf(hmrcSources, customerSources)
            .forEachIndexed { index, updates ->
                if (displayControl.showUnchanged && updates.isNotEmpty()) {
                    Spacer(Modifier.height(20.dp))
                    TitleMedium(if (index == 0) "HMRC Defined Employments" else "Customer Defined Employments")
                    updates.forEach { (new, current) ->
                        checkNotNull(current)
                        Spacer(Modifier.height(16.dp))
                        SourceLabelRow(current.employerName, displayControl)
                        // Employer Ref
                        current.employerRef?.let {
                            SourceValueRow("Employer Ref", it, "HMRC", displayControl)
                        }
                        // A combined period is shown only when both dates exist; otherwise the
                        // start date, or "n/a", is shown alone.
                        if (current.startDate != null && current.cessationDate != null)
                            SourceValueRow("Period", DateFormatter.formatPeriod(current.startDate, current.cessationDate), "HMRC", displayControl)
                        else
                            SourceValueRow("Start Date", DateFormatter.formatDate(current.startDate ?: "n/a"), "HMRC", displayControl)
                        // Ignored/Date Ignored
                        current.dateIgnored?.let { date ->
                            SourceValueRow("Date Ignored", DateFormatter.formatDate(date), "HMRC", displayControl)
                        }
                        // Payroll ID
                        current.payrollId?.let { id ->
                            SourceValueRow("Payroll ID", id, "HMRC", displayControl)
                        }
                        // Occupation Pension
                        SourceValueRow("Occupational Pension", if (current.occupationalPension) "Yes" else "No", "HMRC", displayControl)
                        // Submitted on
                        current.submittedOn?.let { date ->
                            SourceValueRow("Submitted On", DateFormatter.formatDate(date), "HMRC", displayControl)
                        }
                        SourceValueRows("", current.financialDetail?.dataStruct?.dataEntries ?: emptySet(), displayControl)
                        // Student Loans BenefitsInKind
                        Spacer(Modifier.height(16.dp))
                        StudentLoanBenefitsInKindSection(new?.studentLoanBenefits, current.studentLoanBenefitsInKind, displayControl)
                        // Directorship and Dividend Information
                        Spacer(Modifier.height(16.dp))
                        DirectorshipAndDividendSection(new?.directorshipAndDividendInformation, current.directorshipAndDividendInfo, displayControl)
                    }
                }
            }
    }
}

@Composable
fun NonPayeEmploymentSection(employmentsDataModel: EmploymentsDataModel, displayControl: DisplayControl) {
    Column(Modifier.padding(start = 16.dp)) {
        val file = employmentsDataModel.dataSummary
        val hmrc = employmentsDataModel.hmrcNonPayeEmployment

        // The empty message appears only when the file summary has no data and HMRC has no
        // non-PAYE record.
        if (file?.hasData() != true && hmrc == null) {
            TitleMedium("Non-PAYE Employments")
            Text("Zero Non-PAYE Employments have been declared")
        } else if (file?.tips != hmrc?.nonPayeIncome?.tips) {
            // File data and HMRC data differ
            TitleMedium("Non-PAYE Employments")
            SourceComparisonRow(
                "tips",
                hmrc?.nonPayeIncome?.tips?.toString() ?: "absent",
                file?.tips?.toString() ?: "absent",
                file?.dataStruct?.getDataEntry("tips")?.value?.cellReference ?: "data",
                displayControl
            )
        } else if (displayControl.showUnchanged) {
            // Report HMRC data
            TitleMedium("Non-PAYE Employments")
            hmrc?.submittedOn?.let { value ->
                SourceValueRow("Submitted On", DateFormatter.formatDate(value), "HMRC", displayControl)
            }
            hmrc?.source?.let { value ->
                SourceValueRow("Source", value, "HMRC", displayControl)
            }
            hmrc?.totalNonPayeIncome?.let { value ->
                SourceValueRow("Total Non-PAYE Income", value.toString(), "HMRC", displayControl)
            }
            hmrc?.nonPayeIncome?.tips?.let { tips ->
                SourceValueRow("Tips", tips.toString(), "HMRC", displayControl)
            }
        }
    }
}

@Composable
fun StudentLoanBenefitsInKindSection(
    dataSLBiK: EmploymentIncomeDS.Amendment.StudentLoanBenefits?,
    hmrcSLBiK: EmploymentIncomeDS.Amendment.StudentLoanBenefits?,
    displayControl: DisplayControl
) {
    Column(Modifier.padding(start = 16.dp)) {
        // In compare mode this is true when the file side is null or has no data and HMRC has
        // nothing; for example, a null file side gives null == true, which is false and negates to
        // true.
        if ((dataSLBiK?.hasData() == displayControl.compareWithPrevious).not() && hmrcSLBiK == null) {
            TitleMedium("Student Loan Benefits In Kind")
            Text("No Student Load Benefits in Kind have been declared")
        } else if (displayControl.compareWithPrevious && dataSLBiK?.payrolledBenefits != hmrcSLBiK?.payrolledBenefits) {
            // File data and HMRC data differ
            TitleMedium("Student Loan Benefits In Kind")
            SourceComparisonRow(
                "Payrolled Benefits",
                hmrcSLBiK?.payrolledBenefits?.toString() ?: "absent",
                dataSLBiK?.payrolledBenefits?.toString(),
                dataSLBiK?.dataStruct?.getDataEntry("payrolledBenefits")?.value?.cellReference ?: "data",
                displayControl
            )
        } else if (displayControl.showUnchanged) {
            // Report HMRC data
            TitleMedium("Student Loan Benefits In Kind")
            hmrcSLBiK?.submittedOn?.let { value ->
                SourceValueRow("Submitted On", DateFormatter.formatDate(value), "HMRC", displayControl)
            }
            hmrcSLBiK?.payrolledBenefits?.let { value ->
                SourceValueRow("Payrolled Benefits", value.toString(), "HMRC", displayControl)
            }
        }
    }
}

@Composable
fun DirectorshipAndDividendSection(
    dataDDI: EmploymentIncomeDS.Amendment.DirectorshipDS?, hmrcDDI: EmploymentIncomeDS.Amendment.DirectorshipDS?, displayControl: DisplayControl
) {
    Column(Modifier.padding(start = 16.dp)) {
        when {
            // The empty message appears when neither side reports data; a null side counts as no
            // data.
            dataDDI?.hasData() != true && hmrcDDI?.hasData() != true -> {
                TitleMedium("Directorship and Dividend Information")
                Text("No Directorship and Dividend Information has been declared")
            }

            // Matching ignores submittedOn. The chain reaches false only when dataDDI is non-null,
            // which lets the next line use dataDDI.dataStruct directly. HMRC entries are passed as
            // the old side.
            displayControl.compareWithPrevious && dataDDI?.dataStruct?.isDataMatch(hmrcDDI?.dataStruct, listOf("submittedOn")) == false -> {
                TitleMedium("Directorship and Dividend Information")
                entryComparisonRows("", hmrcDDI?.dataStruct?.dataEntries.orEmpty(), dataDDI.dataStruct.dataEntries, displayControl)
            }

            // Reached when the two sides match, or when not in compare mode; both sides are listed
            // followed by HMRC's submission date.
            displayControl.showUnchanged -> {
                TitleMedium("Directorship and Dividend Information")
                entryComparisonRows("", hmrcDDI?.dataStruct?.dataEntries.orEmpty(), dataDDI?.dataStruct?.dataEntries.orEmpty(), displayControl)
                hmrcDDI?.submittedOn?.let { value ->
                    SourceValueRow("Submitted On", DateFormatter.formatDate(value), "HMRC", displayControl)
                }
            }
        }
    }
}

@Composable
fun OtherEmploymentIncomeSection(employmentsDataModel: EmploymentsDataModel, displayControl: DisplayControl) {
    Column(Modifier.padding(start = 16.dp)) {
        val file = employmentsDataModel.dataIncomeDetails
        val hmrc = employmentsDataModel.hmrcIncomeDetails

        when {
            // The empty message appears only when neither the file nor HMRC income details report
            // data.
            file?.hasData() != true && hmrc?.hasData() != true -> {
                TitleMedium("Other Employment Income")
                Text("No Other Employment Income has been declared")
            }

            // A null file side makes isDataMatch yield null rather than false, so without
            // showUnchanged nothing is shown. The when has no else branch, so matching data with
            // showUnchanged off renders nothing.
            displayControl.showUnchanged || file?.dataStruct?.isDataMatch(hmrc?.dataStruct) == false -> {
                // Compare HMRC data with file data
                TitleMedium("Other Employment Income")
                entryComparisonRows("", hmrc?.dataStruct?.dataEntries.orEmpty(), file?.dataStruct?.dataEntries.orEmpty(), displayControl)
            }
        }
    }
}
