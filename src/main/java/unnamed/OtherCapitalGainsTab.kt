/*
 * Renders a screen that compares the other capital gains held by HMRC with the user's own file
 * data for one final declaration obligation. It also shows an update or refresh button, error
 * sections and a print action. The public tab keeps the user's display toggles in remembered
 * state, overrides two of them from the matching flag, and hands the result to a private content
 * composable. For printing, that same content composable is rendered again into an image with
 * isPrint set, which hides the buttons and header actions and adds page padding. Inside, entries
 * lose their submittedOn key and are split into a disposal section and a section for everything
 * else.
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
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.awt.image.BufferedImage

import uk.co.norviria.pcmtd.data.FinalDeclarationObligation

/**
 * An entry whose key matches one of these names, or an alias of one, goes in the Disposals
 * section; every other entry goes under Gains, Losses and Adjustments.
 */
private val gainCategories = listOf("cryptoassets", "otherGains", "unlistedShares")

@Composable
fun OtherCapitalGainsTab(
    activeAccount: ActiveAccount, obligation: FinalDeclarationObligation,
    otherCapitalGainsDataModel: OtherCapitalGainsResult?,
    onUpdateHMRC: () -> Unit,
    onPrint: (List<BufferedImage>) -> Unit,
    onClose: () -> Unit
) {

    // A null model means data is still loading, and that counts as not matching.
    val isSubmittedOnMatching = otherCapitalGainsDataModel?.isSubmittedOnMatching ?: false

    var storedDisplayControl by remember {
        // The matching flag seeds showUnchanged only on first composition, because remember has no
        // key. The copy below re-derives the forced values on every recomposition anyway.
        mutableStateOf(DisplayControl(false, false, showUnchanged = isSubmittedOnMatching))
    }

    // Force specific states based on matching logic
    val displayControl = storedDisplayControl.copy(
        compareWithPrevious = !isSubmittedOnMatching,
        showUnchanged = isSubmittedOnMatching || storedDisplayControl.showUnchanged
    )

    // Chip changes are written back to storedDisplayControl, but the forced fields still win. For
    // example, while records match, showUnchanged stays true even if a chip sets it false, and
    // compareWithPrevious is always the inverse of the flag.
    OtherCapitalGainsContent(
        activeAccount = activeAccount,
        obligation = obligation,
        otherCapitalGainsDataModel = otherCapitalGainsDataModel,
        displayControl = displayControl,
        onDisplayControlChange = { storedDisplayControl = it },
        onUpdateHMRC = onUpdateHMRC,
        headerActions = {
            DialogHeaderActions(
                onPrint = {
                    onPrint(listOf(PrintUtil.renderToImage {
                        // The print copy passes no callbacks, so the no-op defaults apply. It
                        // reuses the current displayControl, so the printout keeps the on-screen
                        // filters, and isPrint removes the buttons.
                        OtherCapitalGainsContent(
                            activeAccount = activeAccount,
                            obligation = obligation,
                            otherCapitalGainsDataModel = otherCapitalGainsDataModel,
                            displayControl = displayControl.copy(isPrint = true)
                        )
                    }))
                },
                onDismiss = onClose
            )
        }

    )
}

@Composable
private fun OtherCapitalGainsContent(
    activeAccount: ActiveAccount, obligation: FinalDeclarationObligation,
    otherCapitalGainsDataModel: OtherCapitalGainsResult?,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onUpdateHMRC: () -> Unit = {},
    headerActions: @Composable () -> Unit = {},
) {
    // The scrolling column and the scrollbar share this state so that they stay in step.
    val scrollState = rememberScrollState()
    val dataError = otherCapitalGainsDataModel?.dataError
    val hmrcError = otherCapitalGainsDataModel?.hmrcError

    val isSubmittedOnMatching = otherCapitalGainsDataModel?.isSubmittedOnMatching ?: false

    // Print output gets extra page margins; the interactive view uses no outer padding.
    Column(
        modifier = Modifier.fillMaxSize().then(
            if (displayControl.isPrint) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier
        )
    ) {

        Row(verticalAlignment = Alignment.CenterVertically) {
            val title = "Other Capital Gains"
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
            // The weighted spacer takes all leftover width, which pushes the header actions to the
            // right edge.
            Spacer(modifier = Modifier.weight(1f))
            if (!displayControl.isPrint) {
                headerActions()
            }

        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier.padding(16.dp).widthIn(max = 400.dp)
            ) {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }

            // The match status and the button appear only once a model has loaded with neither
            // error set. While loading or on error, this row shows only the account details.
            if (dataError == null && hmrcError == null && otherCapitalGainsDataModel != null) {
                val (btnLabel, matchText) = if (isSubmittedOnMatching) {
                    "Refresh" to "✅ HMRC records match my file data"
                } else {
                    "Update HMRC Records" to "❌ HMRC records need updating"
                }
                // The button is left out of printed output, but the match text is kept.
                if (!displayControl.isPrint) {
                    Spacer(Modifier.width(48.dp))
                    Button(onClick = { onUpdateHMRC() }) { Text(btnLabel) }
                }
                Text(matchText, modifier = Modifier.padding(start = 16.dp))
            }
        }

        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))

        // Return leaves the whole composable, so nothing below an error section is drawn. A data
        // error takes precedence, so if both errors are set, only the load error is shown.
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (dataError != null) {
                ErrorSection("Other Capital Gains data load error :", dataError)
                return
            } else {
                if (hmrcError != null) {
                    ErrorSection("Other Capital Gains data HMRC fetch error :", hmrcError)
                    return
                }
            }
        }

        // A null model is the loading state and shows only a spinner.
        if (otherCapitalGainsDataModel == null) {
            CircularProgressIndicator()
        } else {

            // This line appears only when formattedValidationError is non-null, and its text is
            // prefixed with "Submitted".
            otherCapitalGainsDataModel.formattedValidationError?.let {
                TitleMedium("Submitted $it")
                Spacer(modifier = Modifier.height(8.dp))
            }

            val col3Title: String = if (isSubmittedOnMatching) {
                "Value"
            } else {
                "Old Data -> New Data"
            }

            // The column heading and the chip option both follow the matching flag. Matching
            // records show a single Value column that can hide unchanged rows; otherwise the
            // column shows old and new data and can hide entries that are not present.
            DataTitleChipButtonsRow(
                listOf("Description", col3Title, "Ref"),
                displayControl,
                onDisplayControlChange,
                if (isSubmittedOnMatching) {
                    listOf("hideUnchanged")
                } else {
                    listOf("hideNotPresent")
                }
            )

            // The weight gives this box the remaining height, so the inner column scrolls instead
            // of growing past the window.
            Box(modifier = Modifier.weight(1f)) {

                Column(
                    Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 2.dp).verticalScroll(scrollState)
                ) {

                    if (!otherCapitalGainsDataModel.hasAnyData) {
                        Text("No Other Capital Gains have been declared")
                    } else {
                        // Entries without the submission date, split into disposal categories and the rest
                        val hmrcAllFiltered = otherCapitalGainsDataModel.hmrcOtherCapitalGains?.entries
                            ?.filter { !ValueMatcher.matchesNameOrAlias(it.key, "submittedOn") } ?: emptyList()
                        val myAllFiltered = otherCapitalGainsDataModel.otherCapitalGains?.entries
                            ?.filter { !ValueMatcher.matchesNameOrAlias(it.key, "submittedOn") } ?: emptyList()

                        // Partition keeps order within each half. For example, a key matching
                        // cryptoassets lands in hmrcGainEntries, and any unmatched key lands in
                        // hmrcOtherEntries.
                        val (hmrcGainEntries, hmrcOtherEntries) = hmrcAllFiltered.partition { entry ->
                            gainCategories.any { ValueMatcher.matchesNameOrAlias(entry.key, it) }
                        }
                        val (myGainEntries, myOtherEntries) = myAllFiltered.partition { entry ->
                            gainCategories.any { ValueMatcher.matchesNameOrAlias(entry.key, it) }
                        }

                        // A section is drawn if either side has entries, so an entry present only
                        // in HMRC or only in the file still gets a heading.
                        if (hmrcGainEntries.isNotEmpty() || myGainEntries.isNotEmpty()) {
                            TitleMedium("Disposals")
                            Column(Modifier.padding(start = 16.dp)) {
                                // Each side is converted to a set of map entries before
                                // comparison, and the prefix argument is left empty.
                                entryComparisonRows("", hmrcGainEntries.toSet(), myGainEntries.toSet(), displayControl)
                            }
                            Spacer(modifier = Modifier.height(16.dp))
                        }

                        if (hmrcOtherEntries.isNotEmpty() || myOtherEntries.isNotEmpty()) {
                            TitleMedium("Gains, Losses and Adjustments")
                            Column(
                                modifier = Modifier.padding(start = 16.dp)
                            ) {
                                entryComparisonRows("", hmrcOtherEntries.toSet(), myOtherEntries.toSet(), displayControl)
                            }
                        }

                    }

                    // Trailing space keeps the last row clear of the bottom edge when scrolled to
                    // the end.
                    Spacer(modifier = Modifier.height(16.dp))
                }

                // Scrollbar anchored to the Box, not the Column
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                )
            }
        }
    }
}
