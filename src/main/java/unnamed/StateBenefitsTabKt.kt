/*
 * Shows a state pension and benefits screen that sets the benefits in the customer's file data
 * against those HMRC holds, grouped by the change each one needs. StateBenefitsTab keeps the
 * user's display toggles, derives an effective DisplayControl from them and passes it to
 * StateBenefitsContent. StateBenefitsContent draws the header, the obligation details, the update
 * status, any error and then the grouped comparison rows. Printing composes the same
 * StateBenefitsContent off-screen with isPrint set, which hides the interactive controls and adds
 * page margins. A null model means the data has not arrived yet, and a progress indicator is shown
 * instead of the rows.
 */
package unnamed

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.CircularProgressIndicator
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
import uk.co.norviria.pcmtd.data.finalreturn.StateBenefitsDataModel

/**
 * Holds the user's display toggles across recompositions and forces some of them according to
 * whether the HMRC records already match the file data; the content it passes on is the same
 * composable used for printing.
 */
@Composable
fun StateBenefitsTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    stateBenefitsDataModel: StateBenefitsDataModel?,
    onUpdateHMRC: () -> Unit,
    onPrint: (List<BufferedImage>) -> Unit,
    onClose: () -> Unit
) {
    // Refresh mode applies when the model reports only unaltered entries; a null model counts as
    // false, so while loading the tab acts as if an update is needed.
    val showRefresh = stateBenefitsDataModel?.isOnlyUnaltered() ?: false
    // The initial value is taken from showRefresh only at first composition and is not reset when
    // showRefresh later changes, which is why the flags are re-derived below on every
    // recomposition.
    var displayControl by remember { mutableStateOf(DisplayControl(false, false, showUnchanged = showRefresh)) }
    // Recomputed on every recomposition. Refresh mode turns comparison with previous off and
    // forces showUnchanged on, while outside it the user's own showUnchanged choice is kept. For
    // example, showRefresh true with a stored showUnchanged of false gives compareWithPrevious
    // false and showUnchanged true.
    val effectiveDisplayControl = displayControl.copy(
        compareWithPrevious = !showRefresh,
        showUnchanged = showRefresh || displayControl.showUnchanged
    )
    // Remembered without keys, so the same lambda instance is passed on each recomposition; it
    // stores whatever DisplayControl the chip row sends back, and the overrides above are applied
    // again afterwards.
    val onDisplayControlChange = remember { { updated: DisplayControl -> displayControl = updated } }

    StateBenefitsContent(
        activeAccount = activeAccount,
        obligation = obligation,
        model = stateBenefitsDataModel,
        displayControl = effectiveDisplayControl,
        onDisplayControlChange = onDisplayControlChange,
        onUpdateHMRC = onUpdateHMRC,
        headerActions = {
            DialogHeaderActions(
                onPrint = remember(onPrint, activeAccount, obligation, stateBenefitsDataModel, effectiveDisplayControl) {
                    {
                        // The print callback is rebuilt whenever one of its remember keys changes,
                        // so a print uses the current data and toggles. The arguments here are
                        // positional and leave out the callbacks, so they fall back to their no-op
                        // defaults in the printed copy.
                        onPrint(listOf(PrintUtil.renderToImage {
                            StateBenefitsContent(
                                activeAccount,
                                obligation,
                                stateBenefitsDataModel,
                                effectiveDisplayControl.copy(isPrint = true)
                            )
                        }))
                    }
                },
                onDismiss = onClose
            )
        }
    )
}

/**
 * Serves both the live view and the print render. At most one error is shown, checked in this
 * order: data amend error, HMRC error, then validation error. Any of them hides both the update
 * button and the benefit rows.
 */
@Composable
private fun StateBenefitsContent(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    model: StateBenefitsDataModel?,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onUpdateHMRC: () -> Unit = {},
    headerActions: @Composable () -> Unit = {}
) {
    // Each composition of this function remembers its own scroll state, so the off-screen print
    // copy does not share the live view's scroll position.
    val scrollState = rememberScrollState()
    val dataError = model?.dataAmendError()
    val hmrcError = model?.hmrcError()
    val logicError = model?.validationError
    // Derived again from the model rather than passed in, so the printed copy chooses the same
    // mode as the screen.
    val showRefresh = model?.isOnlyUnaltered() ?: false

    // The print render adds margins on the start, top and end edges; the live view fills the space
    // with no extra padding.
    Column(
        modifier = Modifier.fillMaxSize().then(
            if (displayControl.isPrint) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp)
            else Modifier
        )
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "State Pension / Benefits",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
            // The weighted spacer takes all the free width, which pushes the header actions to the
            // right edge of the title row.
            Spacer(Modifier.weight(1f))
            // The print and close actions belong to the live view only and never appear in the
            // printed image.
            if (!displayControl.isPrint) headerActions()
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The obligation details are limited to 400dp wide so the status and button stay next
            // to them.
            Column(modifier = Modifier.padding(16.dp).widthIn(max = 400.dp)) {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }
            // The status is shown only once a model has loaded and none of the three errors is
            // present.
            if (dataError == null && hmrcError == null && logicError == null && model != null) {
                // In refresh mode the button reads "Refresh" and the status reports a match;
                // otherwise the button offers the update and the status says HMRC needs updating.
                val (buttonLabel, statusText) = if (showRefresh) {
                    "Refresh" to "✅ HMRC records match my file data"
                } else {
                    "Update HMRC Records" to "❌ HMRC records need updating"
                }
                // The printed image keeps the status text but leaves out the button and its
                // spacer.
                if (!displayControl.isPrint) {
                    Spacer(Modifier.width(48.dp))
                    // Wrapping the callback in a remember keyed on onUpdateHMRC keeps the same
                    // onClick instance until the callback itself changes.
                    Button(onClick = remember(onUpdateHMRC) { { onUpdateHMRC() } }) { Text(buttonLabel) }
                }
                Text(statusText, modifier = Modifier.padding(start = 16.dp))
            }
        }

        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // This when has no else branch, so with no error this row stays empty.
            when {
                dataError != null -> ErrorSection("State Benefits data load error :", dataError)
                hmrcError != null -> ErrorSection("State Benefits HMRC fetch error :", hmrcError)
                logicError != null -> Column {
                    TitleMedium("State Benefits Logic error :")
                    Spacer(Modifier.height(8.dp))
                    Text(logicError)
                }
            }
        }

        when {
            // Any error leaves the body empty; the error text in the row above is all that is
            // shown.
            dataError != null || hmrcError != null || logicError != null -> {}
            model == null -> CircularProgressIndicator()
            else -> {
                // Refresh mode shows one value per field, while update mode shows the old and new
                // values side by side.
                val valueTitle = if (showRefresh) "Value" else "Old Data -> New Data"
                // The chip names differ by mode: hideUnchanged in refresh mode and hideNotPresent
                // otherwise. They are passed as plain strings to DataTitleChipButtonsRow.
                DataTitleChipButtonsRow(
                    listOf("Description", valueTitle, "Ref"),
                    displayControl,
                    onDisplayControlChange,
                    if (showRefresh) listOf("hideUnchanged") else listOf("hideNotPresent")
                )
                // Giving the box a weight of 1f makes it take all the height left below the
                // headings. The scrollable column and the scrollbar laid over its right edge then
                // fill the rest of the screen.
                Box(modifier = Modifier.weight(1f)) {
                    Column(
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 2.dp)
                            .verticalScroll(scrollState)
                    ) {
                        if (model.hasNoBenefits()) {
                            Text("No State Benefits have been declared")
                        } else {
                            TitleMedium("State Benefits")
                            Column(modifier = Modifier.padding(start = 16.dp)) {
                                // changesByType maps a section name to pairs of file benefit and
                                // HMRC benefit, and either side of a pair may be null. Each
                                // section below reads only the side it needs.
                                val grouped = model.changesByType

                                // Additions read only the file side and show New as their value. A
                                // missing benefit type gives an empty description.
                                grouped["Add"]?.forEach { (fileBenefit, _) ->
                                    Spacer(Modifier.height(8.dp))
                                    SourceComparisonRow(
                                        fileBenefit?.benefitType?.let { AgentPaths.humanizeName(it) } ?: "",
                                        "",
                                        "New",
                                        "",
                                        displayControl
                                    )
                                }

                                // These four sections read only the HMRC side and show the section
                                // name itself as the value. They always appear in this fixed
                                // order.
                                listOf("Delete", "DeleteAmount", "Ignore", "Unignore").forEach { sectionName ->
                                    grouped[sectionName]?.forEach { (_, hmrc) ->
                                        Spacer(Modifier.height(8.dp))
                                        val start = hmrc?.startDate?.let { DateFormatter.formatDate(it) }
                                        val end = hmrc?.endDate?.let { DateFormatter.formatDate(it) }
                                        // With no end date, only the start date is shown;
                                        // otherwise both dates appear, joined with "to".
                                        val detailText = if (end == null) start else "$start to $end"
                                        val description =
                                            "${hmrc?.benefitType?.let { AgentPaths.humanizeName(it) }} started $detailText"
                                        SourceComparisonRow(description, "", sectionName, "", displayControl)
                                    }
                                }

                                // The heading is shown only when there is at least one update.
                                // Both sides of each pair must be present, because checkNotNull
                                // throws IllegalStateException otherwise.
                                grouped["Update"]?.takeIf { it.isNotEmpty() }?.let { updated ->
                                    Spacer(Modifier.height(20.dp))
                                    TitleMedium("Requiring Updates")
                                    updated.forEach { (fileBenefit, hmrcBenefit) ->
                                        val file = checkNotNull(fileBenefit)
                                        val hmrc = checkNotNull(hmrcBenefit)
                                        Spacer(Modifier.height(8.dp))
                                        SourceLabelRow(AgentPaths.humanizeName(hmrc.benefitType), displayControl)
                                        // If the file amends the start date, the HMRC date is
                                        // compared with the amended one. Otherwise the HMRC start
                                        // date is shown alone. The reference is the cell of the
                                        // file data entry, or "data" when none is found.
                                        file.amendStartDate?.let {
                                            SourceComparisonRow(
                                                "Start Date",
                                                DateFormatter.formatDate(hmrc.startDate),
                                                DateFormatter.formatDate(it),
                                                file.findDataEntry("amendStartDate")?.value?.cellReference ?: "data",
                                                displayControl
                                            )
                                        } ?: SourceValueRow("Start Date", DateFormatter.formatDate(hmrc.startDate), "HMRC", displayControl)
                                        // End dates are compared even when either one is null. A
                                        // missing file end date is shown as "absent", and when the
                                        // dates match the HMRC end date appears only if it exists.
                                        if (hmrc.endDate != file.endDate) {
                                            SourceComparisonRow(
                                                "End Date",
                                                hmrc.endDate?.let { DateFormatter.formatDate(it) },
                                                file.endDate?.let { DateFormatter.formatDate(it) } ?: "absent",
                                                file.findDataEntry("endDate")?.value?.cellReference ?: "data",
                                                displayControl
                                            )
                                        } else hmrc.endDate?.let { SourceValueRow("End Date", DateFormatter.formatDate(it), "HMRC", displayControl) }
                                        // HMRC marks a benefit as ignored by having a dateIgnored,
                                        // while the file holds a nullable flag, and a null flag
                                        // never causes a comparison. For example, HMRC with a
                                        // dateIgnored and a file ignore of false gives a row from
                                        // True to False.
                                        val hmrcIgnored = hmrc.dateIgnored != null
                                        if (file.ignore != null && hmrcIgnored != file.ignore) {
                                            SourceComparisonRow(
                                                "Ignored",
                                                if (hmrcIgnored) "True" else "False",
                                                if (file.ignore == true) "True" else "False",
                                                file.findDataEntry("ignore")?.value?.cellReference ?: "data",
                                                displayControl
                                            )
                                        } else hmrc.dateIgnored?.let { SourceValueRow("Date Ignored", DateFormatter.formatDate(it), "HMRC", displayControl) }
                                        // The amount is compared only when the file supplies one;
                                        // with no file amount, the HMRC amount is shown alone.
                                        if (file.amount != null && hmrc.amount != file.amount) {
                                            SourceComparisonRow(
                                                "Amount",
                                                hmrc.amount.toString(),
                                                file.amount.toString(),
                                                file.findDataEntry("amount")?.value?.cellReference ?: "data",
                                                displayControl
                                            )
                                        } else hmrc.amount?.let { SourceValueRow("Amount", it.toString(), "HMRC", displayControl) }
                                        // Unlike the amount, tax paid is compared even when the
                                        // file has none, and the file side is then shown as
                                        // "absent".
                                        if (hmrc.taxPaid != file.taxPaid) {
                                            SourceComparisonRow(
                                                "Tax Paid",
                                                hmrc.taxPaid.toString(),
                                                file.taxPaid?.toString() ?: "absent",
                                                file.findDataEntry("taxPaid")?.value?.cellReference ?: "data",
                                                displayControl
                                            )
                                        } else hmrc.taxPaid?.let { SourceValueRow("Tax Paid", it.toString(), "HMRC", displayControl) }
                                        // Submitted On and Amount Before Tax come only from HMRC,
                                        // so they are never compared.
                                        hmrc.submittedOn?.let { SourceValueRow("Submitted On", DateFormatter.formatDate(it), "HMRC", displayControl) }
                                        hmrc.amountBeforeTax?.let { SourceValueRow("Amount Before Tax", it.toString(), "HMRC", displayControl) }
                                    }
                                }

                                grouped["Unaltered"]?.let { unchanged ->
                                    // First the HMRC-held benefits, then those the customer added
                                    val split = unchanged.partition { (_, hmrc) -> model.classifyBenefit(hmrc) == true }
                                    listOf(split.first, split.second).forEachIndexed { index, entries ->
                                        if (entries.isNotEmpty()) {
                                            // The group's position in the list picks its title,
                                            // and an empty group shows neither a title nor a
                                            // spacer.
                                            val title = if (index == 0) "Matching HMRC State Benefits" else "Matching Customer Added State Benefits"
                                            Spacer(Modifier.height(20.dp))
                                            TitleMedium(title)
                                            entries.forEach { (_, hmrc) ->
                                                val hmrcEntry = checkNotNull(hmrc)
                                                Spacer(Modifier.height(8.dp))
                                                SourceLabelRow(AgentPaths.humanizeName(hmrcEntry.benefitType), displayControl)
                                                // When an end date exists, both dates are shown as a
                                                // single period; otherwise only the start date is
                                                // shown.
                                                if (hmrcEntry.endDate != null) SourceValueRow("Period", DateFormatter.formatPeriod(hmrcEntry.startDate, hmrcEntry.endDate), "HMRC", displayControl)
                                                else SourceValueRow("Start Date", DateFormatter.formatDate(hmrcEntry.startDate), "HMRC", displayControl)
                                                hmrcEntry.dateIgnored?.let { SourceValueRow("Date Ignored", DateFormatter.formatDate(it), "HMRC", displayControl) }
                                                hmrcEntry.submittedOn?.let { SourceValueRow("Submitted On", DateFormatter.formatDate(it), "HMRC", displayControl) }
                                                hmrcEntry.amountBeforeTax?.let { SourceValueRow("Amount Before Tax", it.toString(), "HMRC", displayControl) }
                                                hmrcEntry.amount?.let { SourceValueRow("Amount", it.toString(), "HMRC", displayControl) }
                                                hmrcEntry.taxPaid?.let { SourceValueRow("Tax Paid", it.toString(), "HMRC", displayControl) }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The trailing spacer keeps the last row from touching the bottom of the
                        // scroll area.
                        Spacer(Modifier.height(16.dp))
                    }
                    // The scrollbar reads the same scroll state as the column, so the two stay in
                    // step.
                    VerticalScrollbar(
                        adapter = rememberScrollbarAdapter(scrollState),
                        modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                    )
                }
            }
        }
    }
}
