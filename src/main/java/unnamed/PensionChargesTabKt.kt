/*
 * Shows the pension charges for one account and final-declaration obligation, comparing the data
 * HMRC holds with data loaded from file. PensionChargesTab keeps the user's display settings in
 * remembered state. It derives the effective DisplayControl from whether the result matches the
 * submission, then passes everything to PensionChargesContent. The same content composable draws
 * both the live tab and a print copy, which is rendered to an image with isPrint set so buttons
 * and header actions are left out. The content shows a header and obligation details with a match
 * status, then an error, a spinner while the result is null, or the scrolling comparison list.
 */
package unnamed

import androidx.compose.foundation.ScrollState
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage
import uk.co.norviria.pcmtd.data.FinalDeclarationObligation

/**
 * Owns the display settings and the print action; onUpdateHMRC and onClose pass straight through,
 * and onPrint receives a list holding one rendered image.
 */
@Composable
fun PensionChargesTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    pensionChargesDataModel: PensionChargesResult?,
    onUpdateHMRC: () -> Unit,
    onPrint: (List<BufferedImage>) -> Unit,
    onClose: () -> Unit
) {
    // False while the result is still null, so a first composition without data starts with
    // showUnchanged off.
    val showDataOnly = pensionChargesDataModel?.matchesSubmission() ?: false
    // remember has no key, so this initial value is fixed at first composition; a result that
    // arrives or starts matching later does not reset it, which is why showUnchanged is forced
    // again when the effective settings are derived.
    val displayControlState = remember {
        mutableStateOf(
            DisplayControl(
                showFilePath = false,
                showSheetName = false,
                showUnchanged = showDataOnly,
            )
        )
    }

    // Recomputed on every recomposition from the stored settings: a matching result gives
    // compareWithPrevious false and showUnchanged true whatever the user chose, a mismatch gives
    // compareWithPrevious true and keeps the user's showUnchanged, and a null result is treated
    // like a mismatch for comparison.
    val displayControl = displayControlState.value.copy(
        compareWithPrevious = pensionChargesDataModel?.matchesSubmission()?.not() ?: true,
        showUnchanged = showDataOnly || displayControlState.value.showUnchanged,
    )

    PensionChargesContent(
        activeAccount = activeAccount,
        obligation = obligation,
        pensionChargesDataModel = pensionChargesDataModel,
        displayControl = displayControl,
        onDisplayControlChange = {
            displayControlState.value = it
        },
        onUpdateHMRC = onUpdateHMRC,
        headerActions = {
            DialogHeaderActions(
                {
                    // Render a print-mode copy of this tab and hand the image over for printing
                    onPrint(listOf(PrintUtil.renderToImage(
                        content = { PensionChargesContent(
                            activeAccount = activeAccount,
                            obligation = obligation,
                            pensionChargesDataModel = pensionChargesDataModel,
                            displayControl = displayControl.copy(isPrint = true)) },
                    )))
                },
                onDismiss = onClose
            )
        },
    )
}

/**
 * Draws the tab only from its arguments; the callbacks default to no-ops so the print copy can be
 * composed without any interaction.
 */
@Composable
private fun PensionChargesContent(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    pensionChargesDataModel: PensionChargesResult?,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onUpdateHMRC: () -> Unit = {},
    headerActions: @Composable () -> Unit = {},
    ) {
    val scrollState: ScrollState = rememberScrollState()
    val dataError = pensionChargesDataModel?.dataError
    val hmrcError = pensionChargesDataModel?.hmrcError
    // A null result counts as not matching, but the match-dependent parts below are only reached
    // once the result is non-null.
    val isMatch = pensionChargesDataModel?.matchesSubmission() ?: false

    val effectiveIsPrint = displayControl.isPrint

    // Print mode adds a page margin; the live tab uses the bare Modifier so its layout is
    // unchanged.
    val printModifier = if (effectiveIsPrint) {
        Modifier.padding(start = 64.dp, top = 64.dp, end =32.dp)
    } else {
        Modifier
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(printModifier)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Pension Charges",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(modifier = Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
            // The weighted spacer takes the remaining width, pushing the header actions to the
            // right edge.
            Spacer(modifier = Modifier.weight(1f))
            if (!displayControl.isPrint) {
                headerActions()
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .widthIn(max = 400.dp)
            ) {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }

            // The status and button appear only for a loaded result with neither error; while
            // loading or on error this row holds just the obligation details.
            if (dataError == null && hmrcError == null && pensionChargesDataModel != null) {
                // Example: a matching result yields the Refresh button with the tick status,
                // otherwise the update button with the cross status.
                val (buttonText, statusText) =
                    if (isMatch) "Refresh" to "✅ HMRC records match my file data"
                    else "Update HMRC Records" to "❌ HMRC records need updating"
                // In print the button is dropped, but the status text still prints.
                if (!displayControl.isPrint) {
                    Spacer(modifier = Modifier.width(48.dp))
                    Button(onClick = onUpdateHMRC) { Text(buttonText) }
                }
                Text(
                    text = statusText,
                    modifier = Modifier.padding(start = 16.dp))
            }
        }

        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))

        // An error ends the content: nothing below it is shown
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The data error is checked first, so when both errors are set only the data load
            // error is shown.
            if (dataError != null) {
                ErrorSection(
                    title = "Pensions Charges data load error :",
                    error = dataError
                )
                // return leaves the whole composable, not just the Row, so the divider stays but
                // no spinner or table follows.
                return
            }
            if (hmrcError != null) {
                ErrorSection(
                    title = "Pension Charges data HMRC fetch error :",
                    error = hmrcError
                )
                return
            }
        }

        if (pensionChargesDataModel == null) {
            CircularProgressIndicator()
        } else {
                    // The value heading and the chip offered depend on the match: a matching
                    // result shows single values with a hideUnchanged chip, and a mismatch shows
                    // old-to-new pairs with a hideNotPresent chip.
                    val title = if (isMatch) "Value" else "Old Data -> New Data"
                    DataTitleChipButtonsRow(
                        listOf("Description", title, "Ref"),
                        displayControl,
                        onDisplayControlChange,
                        if (isMatch) listOf("hideUnchanged") else listOf("hideNotPresent")
                    )

                        // weight(1f) gives the list all the height left in the outer column, so
                        // only the list scrolls while the header stays in place.
                        Box(
                            modifier = Modifier.weight(1f),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Column(
                                modifier = Modifier
                                    .padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 2.dp)
                                    .verticalScroll(scrollState)
                            ) {
                                if (!pensionChargesDataModel.hasAnyData()) {
                                    Text("No Pension Charges have been declared")
                                } else {
                                    TitleMedium("Pensions")
                                    // Entries whose key matches submittedOn by name or alias are
                                    // dropped from both sides, so that field never appears as a
                                    // row; a missing section becomes an empty set.
                                    val pensionCharges = pensionChargesDataModel.hmrcSection?.getDataEntries()
                                        ?.filter { !ValueMatcher.matchesNameOrAlias(it.key, "submittedOn") }
                                        ?: emptySet()
                                    val pensionCharges2 = pensionChargesDataModel.dataSection?.getDataEntries()
                                        ?.filter { !ValueMatcher.matchesNameOrAlias(it.key, "submittedOn") }
                                        ?: emptySet()
                                    Column(modifier = Modifier.padding(start = 16.dp)) {
                                        // HMRC entries are passed first and file entries second,
                                        // with an empty prefix; the DisplayControl flags decide
                                        // which rows appear.
                                        entryComparisonRows(
                                            "",
                                            pensionCharges,
                                            pensionCharges2,
                                            displayControl
                                        )
                                    }
                                }
                                Spacer(modifier = Modifier.height(16.dp))
                            }
                            // Shares scrollState with the column so bar and content stay in step,
                            // and it is drawn over the right edge inside the Box.
                            VerticalScrollbar(
                                adapter = rememberScrollbarAdapter(scrollState),
                                modifier = Modifier
                                    .align(Alignment.CenterEnd)
                                    .fillMaxHeight(),
                            )
                        }
        }
    }
}
