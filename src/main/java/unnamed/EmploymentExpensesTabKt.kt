/*
 * Shows PAYE employment expenses for one account and final declaration obligation, comparing
 * HMRC-held figures with file data. EmploymentExpensesTab keeps the user's display toggles in
 * remembered state and overrides some of them from the loaded result on every composition. It then
 * passes the adjusted settings to EmploymentExpensesContent, which draws the header, the status
 * and action button, any error, a loading spinner or the scrollable rows. Printing composes the
 * same content again with isPrint set and renders it to an image, so interactive controls are
 * dropped and page margins are added. Changes leave only through the display-control and
 * onUpdateHMRC callbacks.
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

/**
 * Wraps the shared content with dialog header actions; the print action renders a second copy of
 * the content into one image and passes that single-item list to onPrint.
 */
@Composable
fun EmploymentExpensesTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    employmentExpensesDataModel: EmploymentExpensesResult?,
    onUpdateHMRC: () -> Unit,
    onPrint: (List<BufferedImage>) -> Unit,
    onClose: () -> Unit
) {

    // True when the result matches or holds HMRC data only; while the result is still null this is
    // false, so a loading view behaves as a change comparison.
    val errorFromDataLoad =
        (employmentExpensesDataModel?.isMatching() ?: false) || employmentExpensesDataModel?.isHmrcHeldOnly() ?: false

    // The initial showUnchanged comes from the first composition's errorFromDataLoad only;
    // remember has no key, so later results do not reset it, which is why the override below runs
    // on every composition.
    var displayControl by remember {
        mutableStateOf(DisplayControl(false, false, showUnchanged = errorFromDataLoad))
    }

    // derived for this composition only; the remembered state is not changed here
    val effectiveDisplayControl = displayControl.copy(
        compareWithPrevious = !errorFromDataLoad,
        showUnchanged = errorFromDataLoad || displayControl.showUnchanged,
    )
    // Example: with errorFromDataLoad true, compareWithPrevious becomes false and showUnchanged is
    // forced true whatever was stored; with it false, compareWithPrevious is true and the stored
    // showUnchanged passes through. The lambda stores whatever DisplayControl the chips report.
    EmploymentExpensesContent(
        activeAccount,
        obligation,
        employmentExpensesDataModel,
        effectiveDisplayControl,
        { displayControl = it },
        onUpdateHMRC = onUpdateHMRC,
        headerActions = {
            DialogHeaderActions(
                onPrint = {
                    onPrint(
                        listOf(
                            PrintUtil.renderToImage {
                                // The print copy passes no callbacks, so they fall back to empty
                                // lambdas, and isPrint also hides the header actions and the
                                // update button.
                                EmploymentExpensesContent(
                                    activeAccount,
                                    obligation,
                                    employmentExpensesDataModel,
                                    effectiveDisplayControl.copy(isPrint = true)
                                )
                            },
                        )
                    )
                },
                onDismiss = onClose,
            )
        }
    )
}

/**
 * Draws a header row, an account and status row, a divider, then either an error, a spinner or the
 * chip row and scrollable data; the header area is composed before any error check.
 */
@Composable
private fun EmploymentExpensesContent(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    employmentExpensesDataModel: EmploymentExpensesResult?,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onUpdateHMRC: () -> Unit = {},
    headerActions: @Composable () -> Unit = {},
) {
    val scrollState = rememberScrollState()
    // A data load error and an HMRC fetch error are read separately; either one hides the status
    // row and ends rendering below the divider.
    val dataLoadError = employmentExpensesDataModel?.getEmploymentExpensesError()
    val fetchError = employmentExpensesDataModel?.getHmrcError()
    val isInSync = employmentExpensesDataModel?.isMatching() ?: false
    // Same test as the caller's errorFromDataLoad; it picks the single "Value" column label and
    // the hideUnchanged chip instead of the old-to-new layout.
    val hideUnchanged =
        (employmentExpensesDataModel?.isMatching() ?: false) || (employmentExpensesDataModel?.isHmrcHeldOnly() ?: false)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(if (displayControl.isPrint) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "PAYE Employment Expenses",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
            // The weighted spacer takes the free width, pushing the header actions to the right
            // edge.
            Spacer(Modifier.weight(1f))
            if (!displayControl.isPrint) {
                headerActions()
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.padding(16.dp).widthIn(max = 400.dp)) {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }

            // Status is shown only once the result has loaded and neither error is present.
            if (dataLoadError == null && fetchError == null && employmentExpensesDataModel != null) {
                // Branch order matters: HMRC-only data with an ignore date gives "Refresh";
                // HMRC-only without one offers "Ignore HMRC Records"; matching data gives
                // "Refresh"; anything else asks to update HMRC.
                val (buttonText, message) = when {
                    employmentExpensesDataModel.isHmrcHeldOnly() && employmentExpensesDataModel.isDateIgnored() -> "Refresh" to "✅ HMRC records are ignored"
                    employmentExpensesDataModel.isHmrcHeldOnly() -> "Ignore HMRC Records" to "✅ HMRC records are valid"
                    isInSync -> "Refresh" to "✅ HMRC records match my file data"
                    else -> "Update HMRC Records" to "❌ HMRC records need updating"
                }

                // In print the button is left out but the status message is still drawn.
                if (!displayControl.isPrint) {
                    Spacer(Modifier.width(48.dp))
                    Button(
                        onClick = onUpdateHMRC,
                    ) { Text(buttonText) }
                }
                Text(message, modifier = Modifier.padding(start = 16.dp))
            }
        }
        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // return leaves the whole composable, so no chips, rows or spinner follow an error; a
            // load error takes precedence over a fetch error.
            if (dataLoadError != null) {
                ErrorSection("Employment Expenses data load error :", dataLoadError)
                return
            } else if (fetchError != null) {
                ErrorSection("Employment Expenses data HMRC fetch error :", fetchError)
                return
            }
        }

        // A null result is treated as still loading.
        if (employmentExpensesDataModel == null) {
            CircularProgressIndicator()
        } else {
            val labels = buildList {
                add("Description")
                add(if (hideUnchanged) "Value" else "Old Data -> New Data")
                add("Ref")
            }

            DataTitleChipButtonsRow(
                labels,
                displayControl,
                onDisplayControlChange,
                if (hideUnchanged) listOf("hideUnchanged") else listOf("hideNotPresent")
            )

            // The weight gives the scroll box the height left under the header, so the scrolling
            // column is bounded.
            Box(Modifier.weight(1f)) {
                Column(
                    Modifier
                        .padding(start = 16.dp, end = 16.dp, bottom = 2.dp)
                        .verticalScroll(scrollState)
                ) {
                    if (!employmentExpensesDataModel.hasNoData()) {
                        Text("No Employment Expenses have been declared")
                    } else {
                        // Adds a banner above the rows when HMRC data carries an ignore date.
                        if (employmentExpensesDataModel.isDateIgnored()) {
                            TitleLarge("HMRC Employment Expenses have been ignored")
                            Spacer(Modifier.height(16.dp))
                        }
                        TitleMedium("PAYE Employment Expenses")

                        // Entries whose key matches any known expense key by name or alias are
                        // dropped from both sides, so only the remaining keys reach
                        // entryComparisonRows; a missing source yields an empty set.
                        val payeKnownKeys = EmploymentExpensesResult.EXPENSE_KEYS
                        val fetchRefKeys = employmentExpensesDataModel.getHmrcExpenses()?.getDataEntries()
                            ?.filterNot { (key, _) -> payeKnownKeys.any { ValueMatcher.matchesNameOrAlias(key, it) } }
                            ?: emptySet()
                        val personUploadKeys = employmentExpensesDataModel.getEmploymentExpenses()?.getDataEntries()
                            ?.filterNot { (key, _) -> payeKnownKeys.any { ValueMatcher.matchesNameOrAlias(key, it) } }
                            ?: emptySet()
                        Column(modifier = Modifier.padding(start = 16.dp)) {
                            // header
                            if (!displayControl.compareWithPrevious) {
                                // These HMRC-only header rows appear only when not comparing with
                                // previous data, and each appears only when its value is non-null;
                                // the total uses grouping and two decimals, so 1234.5 shows as
                                // "1,234.50".
                                val hmrcExpenses = employmentExpensesDataModel.getHmrcExpenses()
                                hmrcExpenses?.getSubmittedOn()?.let { SourceValueRow("Submitted On", DateFormatter.formatDate(it), "HMRC", displayControl) }
                                hmrcExpenses?.getSource()?.let { SourceValueRow("Source", it, "HMRC", displayControl) }
                                hmrcExpenses?.getDateIgnored()?.let { SourceValueRow("Date Ignored", DateFormatter.formatDate(it), "HMRC", displayControl) }
                                hmrcExpenses?.getTotalExpenses()?.let { SourceValueRow("Total Expenses", "%,.2f".format(it), "HMRC", displayControl) }
                            }

                            // rest of data
                            entryComparisonRows("", fetchRefKeys, personUploadKeys, displayControl)
                        }
                    }
                    // Bottom spacing keeps the last row clear of the box edge when scrolled to the
                    // end.
                    Spacer(Modifier.height(16.dp))
                }

                // The scrollbar shares scrollState with the column and is drawn over the box's
                // right edge at full height.
                VerticalScrollbar(
                    rememberScrollbarAdapter(scrollState),
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                )
            }
        }
    }
}
