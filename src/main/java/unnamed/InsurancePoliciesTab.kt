/*
 * Shows the Insurance Policies check for one account and final-declaration obligation by comparing
 * the HMRC record with the file data. InsurancePoliciesTab keeps the user's display toggles in
 * remembered state and overrides the flags that depend on whether the two sides match. It then
 * hands the result to InsurancePoliciesContent, which draws the header, the account details and
 * the match status. Below that it shows either an error, a progress indicator or the entry
 * comparison rows. Printing renders the same content again off-screen with isPrint set, which
 * drops the header actions and button and adds page margins.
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

@Composable
fun InsurancePoliciesTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    insurancePoliciesDataModel: InsurancePoliciesResult?,
    onUpdateHMRC: () -> Unit,
    onPrint: (List<BufferedImage>) -> Unit,
    onClose: () -> Unit
) {
    // A null result, which means the data is still loading, counts as not matching, so the update
    // wording and comparison mode apply until data arrives.
    val isMatching = insurancePoliciesDataModel?.isMatching() ?: false
    // remember has no key, so isMatching only seeds the first stored value; the derived copy below
    // keeps the forced flags current on later recompositions.
    var displayControlState by remember {
        mutableStateOf(DisplayControl(false, false, showUnchanged = isMatching))
    }
    // Matching data is always shown unchanged and without the previous-data comparison
    val displayControl = displayControlState.copy(
        compareWithPrevious = !isMatching,
        showUnchanged = isMatching || displayControlState.showUnchanged
    )

    // The chips store whatever they produce, but the override is reapplied on each recomposition:
    // with isMatching true, a stored showUnchanged of false is still shown as true.
    InsurancePoliciesContent(
        activeAccount = activeAccount,
        obligation = obligation,
        insurancePoliciesDataModel = insurancePoliciesDataModel,
        displayControl = displayControl,
        onDisplayControlChange = { displayControlState = it },
        onUpdateHMRC = onUpdateHMRC,
        headerActions = {
            insurancePoliciesDialog(
                showInsurancePoliciesPrintPreviewDialog = onPrint,
                activeAccount = activeAccount,
                obligation = obligation,
                insurancePoliciesResult = insurancePoliciesDataModel,
                displayControl = displayControl,
                onCloseInsurancePoliciesTabButton = onClose
            )
        }
    )
}

/**
 * The print lambda captures the displayControl in effect when the header was composed, so the
 * printout matches the screen apart from isPrint.
 */
@Composable
private fun insurancePoliciesDialog(
    showInsurancePoliciesPrintPreviewDialog: (List<BufferedImage>) -> Unit,
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    insurancePoliciesResult: InsurancePoliciesResult?,
    displayControl: DisplayControl,
    onCloseInsurancePoliciesTabButton: () -> Unit
) {
    DialogHeaderActions(
        onPrint = {
            showInsurancePoliciesPrintPreviewDialog(
                listOf(PrintUtil.renderToImage {
                    // No callbacks are passed, so the defaults are no-ops, and the header slot is
                    // empty; with isPrint true the header slot is not called anyway.
                    InsurancePoliciesContent(
                        activeAccount = activeAccount,
                        obligation = obligation,
                        insurancePoliciesDataModel = insurancePoliciesResult,
                        displayControl = displayControl.copy(isPrint = true)
                    )
                })
            )
        },
        onDismiss = onCloseInsurancePoliciesTabButton
    )
}

/**
 * The default lambdas let the print path call this without any interaction handlers.
 */
@Composable
private fun InsurancePoliciesContent(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    insurancePoliciesDataModel: InsurancePoliciesResult?,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onUpdateHMRC: () -> Unit = {},
    headerActions: @Composable () -> Unit = {}
) {
    val scrollState = rememberScrollState()
    val dataError = insurancePoliciesDataModel?.dataError
    val hmrcError = insurancePoliciesDataModel?.hmrcError
    // This gives the same result as the ?: false form above: null or not matching both yield
    // false.
    val isMatching = insurancePoliciesDataModel?.isMatching() == true

    // Print output gets fixed margins on the left, top and right, while on screen the content
    // fills the available space.
    Column(
        modifier = Modifier.fillMaxSize().then(
            if (displayControl.isPrint) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier
        )
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Insurance Policies",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary,
            )

            Spacer(modifier = Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)

            // The weighted spacer takes the leftover width, which pushes the header actions to the
            // right edge.
            Spacer(modifier = Modifier.weight(1f))

            if (!displayControl.isPrint) {
                headerActions()
            }
        }

        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.padding(16.dp).widthIn(max = 400.dp)
            ) {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }

            // The status and button appear only once data has loaded without either error.
            if (dataError == null && hmrcError == null && insurancePoliciesDataModel != null) {
                // The first string is the button label and the second is the status line; the HMRC
                // callback is the same for Refresh and Update.
                val text = if (isMatching) {
                    "Refresh" to "\u2705 HMRC records match my file data"
                } else {
                    "Update HMRC Records" to "\u274c HMRC records need updating"
                }

                if (!displayControl.isPrint) {
                    Spacer(modifier = Modifier.width(48.dp))
                    Button(onClick = { onUpdateHMRC() }) {
                        Text(text.first)
                    }
                }

                Text(text.second, modifier = Modifier.padding(start = 16.dp))
            }
        }

        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))

        // Row is inline, so return leaves InsurancePoliciesContent entirely: the divider stays,
        // but nothing below it is drawn. dataError is checked first, so when both errors are set
        // only the load error shows.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An error replaces the rest of the content
            dataError?.let {
                ErrorSection("Insurance Policies data load error :", it)
                return
            }
            hmrcError?.let {
                ErrorSection("Insurance Policies data HMRC fetch error :", it)
                return
            }
        }

        if (insurancePoliciesDataModel == null) {
            CircularProgressIndicator()
        } else {
            // The column headers and the single chip offered both depend on matching:
            // hideUnchanged when matching, hideNotPresent otherwise.
            DataTitleChipButtonsRow(
                listOf("Description", if (isMatching) "Value" else "Old Data -> New Data", "Ref"),
                displayControl,
                onDisplayControlChange,
                if (isMatching) {
                    listOf("hideUnchanged")
                } else {
                    listOf("hideNotPresent")
                }
            )

            // The weight gives the scroll area the rest of the column's height, which the
            // scrollbar then fills.
            Box(modifier = Modifier.weight(1f)) {
                Column(
                    modifier = Modifier
                    .padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 2.dp)
                    .verticalScroll(scrollState)
                ) {
                    if (insurancePoliciesDataModel.hasAnyData()) {
                        TitleMedium("Insurance Policies")

                        if (isMatching) {
                            // The submission time appears only in the matching case, as one row
                            // sourced from HMRC, and only when it is not null.
                            insurancePoliciesDataModel.formattedSubmittedOn?.let {
                                SourceValueRow("Submitted On", it, "HMRC", displayControl)
                            }
                        }

                        // Entries named submittedOn, or any alias of it, are removed from both
                        // sides so that they never appear as a compared row. A missing side
                        // becomes an empty set.
                        val hmrcData = insurancePoliciesDataModel.hmrc?.getDataEntries()?.filterNot {
                            ValueMatcher.matchesNameOrAlias(it.key, "submittedOn")
                        } ?: setOf()
                        val fileData = insurancePoliciesDataModel.data?.getDataEntries()?.filterNot {
                            ValueMatcher.matchesNameOrAlias(it.key, "submittedOn")
                        } ?: setOf()

                        Column(
                            modifier = Modifier.padding(start = 16.dp)
                        ) {
                            // HMRC entries go in as entriesG and file entries as entriesH, with an
                            // empty indent at the top level.
                            entryComparisonRows(
                                indent = "",
                                entriesG = hmrcData,
                                entriesH = fileData,
                                displayControl = displayControl
                            )
                        }
                    } else {
                        // This text appears when hasAnyData reports that neither source holds
                        // anything to list.
                        Text("No Insurance Policies income has been declared")
                    }

                    Spacer(Modifier.height(16.dp))
                }

                // The scrollbar shares scrollState with the column above, so dragging it moves the
                // same content.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                )
            }
        }
    }
}
