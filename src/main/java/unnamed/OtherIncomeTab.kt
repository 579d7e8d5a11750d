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
fun OtherIncomeTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    otherIncomeDataModel: OtherIncomeComparison?,
    onUpdateHMRC: () -> Unit,
    onPrint: (List<BufferedImage>) -> Unit,
    onClose: () -> Unit
) {
    // A null model counts as not matching, so the comparison view is the default while loading.
    val dataMatches = otherIncomeDataModel?.checkMatch() ?: false
    // The initial showUnchanged comes from the first dataMatches value only. Later data changes
    // reach the display through the copy below, not by resetting this state.
    var displayControlState by remember {
        mutableStateOf(
            DisplayControl(false, false, showUnchanged = dataMatches)
        )
    }
    // The stored state keeps the user's choice, but compare and showUnchanged are recomputed on
    // every recomposition. When the data matches, compare is off and unchanged rows are always
    // shown. Only when the data differs does the stored showUnchanged toggle take effect.
    val displayControl = displayControlState.copy(
        compareWithPrevious = !dataMatches,
        showUnchanged = dataMatches || displayControlState.showUnchanged,
    )
    OtherIncomeContent(
        activeAccount, obligation, otherIncomeDataModel, displayControl,
        { updated -> displayControlState = updated },
        onUpdateHMRC,
        headerActions = {
            val onPrintAction = remember(onPrint, activeAccount, obligation, otherIncomeDataModel, displayControl) {
                {
                    onPrint(
                        listOf(
                            PrintUtil.renderToImage {
                                // The printed copy uses isPrint = true and the default no-op
                                // callbacks. This gives it extra margins and leaves out the header
                                // actions and the update button.
                                OtherIncomeContent(
                                    activeAccount,
                                    obligation,
                                    otherIncomeDataModel,
                                    displayControl.copy(isPrint = true)
                                )
                            }
                        )
                    )
                }
            }
            DialogHeaderActions(onPrintAction, onClose)
        })
}

@Composable
private fun OtherIncomeContent(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    otherIncomeDataModel: OtherIncomeComparison?,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onUpdateHMRC: () -> Unit = {},
    headerActions: @Composable () -> Unit = {},
) {
    val scrollState = rememberScrollState()
    val dataError = otherIncomeDataModel?.dataError
    val hmrcError = otherIncomeDataModel?.hmrcError
    val dataMatches = otherIncomeDataModel?.checkMatch() ?: false

    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(
                if (displayControl.isPrint)
                    Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp)
                else
                    Modifier
            ),
    ) {

        // Header

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Other Income",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
            // The weighted spacer pushes the header actions to the right edge.
            Spacer(modifier = Modifier.weight(1f))

            if (!displayControl.isPrint) {
                headerActions()
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.padding(16.dp).widthIn(max = 400.dp)) {
                LabelledValue("NI#", activeAccount.nino      )
                LabelledValue("Period", obligation.period    )
                LabelledValue("Due by", obligation.dueBy     )
                LabelledValue("Status",  obligation.status   )
            }
            // Match status and the update button appear only once data has loaded without an error
            // from either source.
            if (dataError == null && hmrcError == null && otherIncomeDataModel != null) {
                val statusText = if (dataMatches) Pair("Refresh","✅ HMRC records match my file data") else Pair("Update HMRC Records","❌ HMRC records need updating")
                if (!displayControl.isPrint) {
                    Spacer(modifier = Modifier.width(48.dp))
                    Button(onClick = { onUpdateHMRC() }
                    ) {
                        Text(statusText.first) }
                }
                Text(
                    text = statusText.second,
                    modifier = Modifier.padding(start = 16.dp),
                )
            }
        }

        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))

        // Data

        // An error ends the content here: nothing further is shown
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The data load error is checked first, so when both errors are present only that one
            // is shown.
            dataError?.let {
                ErrorSection("Other Income data load error :", it)
                return
            }
            hmrcError?.let {
                ErrorSection("Other Income data HMRC fetch error :", it)
                return
            }
        }

        // no errors and no data
        if (otherIncomeDataModel == null) {
            // Reaching here with a null model means neither error is set yet, so it is treated as
            // still loading.
            CircularProgressIndicator()
        } else {
            val offsetTitle = if (dataMatches) "Value" else "Old Data -> New Data"

            DataTitleChipButtonsRow(
                listOf(
                    "Description", offsetTitle, "Ref"
                ),
                displayControl,
                onDisplayControlChange,
                if (dataMatches) listOf("hideUnchanged") else listOf("hideNotPresent")
            )

            // The weight gives the scroll area the height left below the header. This keeps the
            // header fixed and lets the scrollbar span only the data.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier
                        .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 2.dp)
                        .verticalScroll(scrollState)
                ) {
                    if (!otherIncomeDataModel.hasAnyData()) {
                        Text("No Other Income has been declared")
                    } else {
                        TitleMedium("Other Income")

                        if (dataMatches) {
                            // The submission date is shown as its own row only when the records
                            // match.
                            otherIncomeDataModel.getSubmittedOn()?.let { submittedOn ->
                                SourceValueRow(
                                    "Submitted On",
                                    DateFormatter.formatDate(submittedOn),
                                    "HMRC",
                                    displayControl
                                )
                            }
                        }

                        // Entries matching submittedOn are dropped so the date never appears as an
                        // income row. A missing income side becomes an empty set, so the
                        // comparison still runs with the other side.
                        val hmrcOtherIncome = otherIncomeDataModel.hmrcIncome?.getDataEntries()?.filter { e ->
                            !ValueMatcher.matchesNameOrAlias(e.key, "submittedOn")
                        } ?: emptySet()

                        val fileOtherIncome = otherIncomeDataModel.dataIncome?.getDataEntries()?.filter { e ->
                            !ValueMatcher.matchesNameOrAlias(e.key, "submittedOn")
                        } ?: emptySet()

                        Column(modifier = Modifier.padding(start = 16.dp)) {
                            entryComparisonRows(
                                "",
                                hmrcOtherIncome,
                                fileOtherIncome,
                                displayControl
                            )

                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }

                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                )
            }
        }
    }
}
