/*
 * Shows the pension reliefs for one account and final-declaration obligation, comparing HMRC's
 * records with the file's data. PensionReliefsTab keeps the user's display choices in remembered
 * state, derives the effective DisplayControl from them, and passes both to PensionReliefsContent
 * with the callbacks. Printing reuses the same content composable: the print action renders a
 * second copy with isPrint set, which drops the buttons and header actions and adds page margins.
 * The content shows account details, then an error, a progress indicator while the model is null,
 * or the comparison rows.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage
import uk.co.norviria.pcmtd.data.FinalDeclarationObligation

@Composable
fun PensionReliefsTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    pensionReliefsDataModel: PensionReliefsResult?,
    onUpdateHMRC: () -> Unit,
    onPrint: (List<BufferedImage>) -> Unit,
    onClose: () -> Unit,
) {
    // A null model counts as not matching, so the view starts in comparison mode until data
    // arrives.
    val matches = pensionReliefsDataModel?.matchesSubmission() ?: false
    // remember runs only on first composition, so the initial showUnchanged reflects matches at
    // that moment; later changes reach this state only through the display-control callback.
    val state = remember { mutableStateOf(DisplayControl(showFilePath = false, showSheetName = false, showUnchanged = matches)) }

    // Recomputed on every recomposition. When records match, comparison is off and unchanged rows
    // are forced visible whatever the stored choice; otherwise the stored choice holds. Example:
    // stored showUnchanged=false with matches=true gives showUnchanged=true,
    // compareWithPrevious=false.
    val displayControl = state.value.copy(
        compareWithPrevious = !matches,
        showUnchanged = matches || state.value.showUnchanged
    )

    // Chip toggles write the whole new DisplayControl back into state, which triggers
    // recomposition and a fresh derivation above.
    PensionReliefsContent(
        activeAccount,
        obligation,
        pensionReliefsDataModel,
        displayControl,
        { state.value = it },
        onUpdateHMRC
    ) {
        DialogHeaderActions(
            onPrint = {
                onPrint(
                    listOf(
                        PrintUtil.renderToImage {
                            // The print copy gets no callbacks, so the defaults apply, and it uses
                            // the displayControl from the composition that built this lambda; the
                            // result is a single-image list.
                            PensionReliefsContent(activeAccount, obligation, pensionReliefsDataModel, displayControl.copy(isPrint = true))
                        }
                    )
                )
            },
            onDismiss = onClose,
        )
    }
}

@Composable
private fun PensionReliefsContent(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    pensionReliefsDataModel: PensionReliefsResult?,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = { },
    onUpdateHMRC: () -> Unit = { },
    headerActions: @Composable () -> Unit = { }
) {
    val scrollState = rememberScrollState()

    val dataLoadError = pensionReliefsDataModel?.dataError
    val hmrcFetchError = pensionReliefsDataModel?.hmrcError
    val records = pensionReliefsDataModel
    val matches = pensionReliefsDataModel?.matchesSubmission() ?: false

    // Print output gets extra page margins, mainly on the left and top.
    Column(modifier = Modifier.fillMaxSize().then(if (displayControl.isPrint) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier)) {

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Pension Reliefs", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
            Spacer(modifier = Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
            Spacer(modifier = Modifier.weight(1f))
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
            // The status message and button appear only when the model has loaded with neither a
            // data nor an HMRC error.
            if (dataLoadError == null && hmrcFetchError == null && records != null) {

                // Matching records offer a refresh; otherwise the button pushes the file data to
                // HMRC via onUpdateHMRC.
                val (label, msg) = if (matches) {
                    "Refresh" to "✅ HMRC records match my file data"
                } else {
                    "Update HMRC Records" to "❌ HMRC records need updating"
                }
                if (!displayControl.isPrint) {
                    Spacer(modifier = Modifier.width(48.dp))
                    Button(
                        onClick = { onUpdateHMRC() },
                    ) {
                        Text(label)
                    }
                }
                Text(msg, modifier = Modifier.padding(start = 16.dp))
            }
        }

        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Row is inline, so this return leaves PensionReliefsContent itself: the divider is
            // already drawn but nothing below it is. The data-load error is checked first, so when
            // both errors exist only it is shown.
            if (dataLoadError != null) {
                ErrorSection("Pensions Reliefs data load error :", dataLoadError)
                return
            }
            if (hmrcFetchError != null) {
                ErrorSection("Pension Reliefs data HMRC fetch error :", hmrcFetchError)
                return
            }
        }

        // With no error and a null model, the data is still loading.
        if (records == null) {
            CircularProgressIndicator()
        } else {
            // Column headings and the offered chip option switch with matches: "hideUnchanged" for
            // a matching view, "hideNotPresent" when comparing.
            DataTitleChipButtonsRow(
                listOf("Description", if (matches) "Value" else "Old Data -> New Data", "Ref"),
                displayControl,
                onDisplayControlChange,
                if (matches) listOf("hideUnchanged") else listOf("hideNotPresent")
            )

            // weight(1f) gives this box the remaining height, so only the table scrolls while the
            // header rows stay fixed.
            Box(modifier = Modifier.weight(1f)) {
                Column(modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 2.dp).verticalScroll(scrollState)) {
                    if (!records.hasAnyData()) {
                        Text("No Pension Reliefs have been declared")
                    } else {
                        TitleMedium("Pensions")
                        // submittedOn entries are dropped from both sides so they never show as
                        // differences; a missing section becomes empty, leaving the other side's
                        // entries to be listed alone.
                        val dataSection = records.dataSection?.entries?.filter { !ValueMatcher.matchesNameOrAlias(it.key, "submittedOn")} ?: setOf()
                        val hmrcSection = records.hmrcSection?.entries?.filter { !ValueMatcher.matchesNameOrAlias(it.key, "submittedOn")} ?: setOf()
                        Column(modifier = Modifier.padding(start = 16.dp)) {
                            // HMRC entries are passed before the file's entries, with an empty
                            // name prefix.
                            entryComparisonRows(
                                "",
                                hmrcSection, dataSection,
                                displayControl
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }
                // The scrollbar shares scrollState with the column, so dragging either keeps both
                // in step.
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
