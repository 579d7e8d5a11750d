/*
 * Shows one account's residential property disposals for a final declaration obligation and
 * compares the HMRC copy with the file copy. renderPropertyCapitalGainsTab keeps the remembered
 * display settings. It adjusts them from whether the two copies agree and passes them to
 * renderPropertyCapitalGainsContent. The same content function is called again off-screen with
 * isPrint set, to produce the printed page. The content shows a header, the obligation details and
 * a match status, then an error, a spinner or the comparison rows for each section.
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.awt.image.BufferedImage

import uk.co.norviria.pcmtd.data.FinalDeclarationObligation

@Composable
fun renderPropertyCapitalGainsTab(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    propertyCapitalGainsDataModel: ResidentialDisposalsResult?,
    onUpdateHMRC: () -> Unit,
    onPrint: (List<BufferedImage>) -> Unit,
    onClose: () -> Unit
) {
    // Remembered once per composition, so showUnchanged is seeded from the first model seen. A
    // later model does not reset it, and only chip clicks through onDisplayControlChange change
    // it.
    var displayControl by remember { mutableStateOf(DisplayControl(false, false, showUnchanged = propertyCapitalGainsDataModel?.isConsistent() ?: false)) }
    // Derived view settings; the remembered state itself is left untouched
    val currentDisplayControl = displayControl.copy(
        compareWithPrevious = !(propertyCapitalGainsDataModel?.isConsistent() ?: false),
        showUnchanged = (propertyCapitalGainsDataModel?.isConsistent() ?: false) || displayControl.showUnchanged
    )

    // Renders the same content to an image with isPrint true. That hides the header actions and
    // the update button and adds page margins. The single image is wrapped in a one-element list
    // for onPrint.
    fun printTab() {
        val imgs = PrintUtil.renderToImage(content = {
            renderPropertyCapitalGainsContent(
                activeAccount,
                obligation,
                propertyCapitalGainsDataModel,
                currentDisplayControl.copy(isPrint = true)
            )
        })
        onPrint(listOf(imgs))
    }

    // The trailing lambda fills headerActions by position, after the named callbacks in their own
    // positions.
    renderPropertyCapitalGainsContent(
        activeAccount,
        obligation,
        propertyCapitalGainsDataModel,
        currentDisplayControl,
        onDisplayControlChange = { displayControl = it },
        onUpdateHMRC = onUpdateHMRC,
        {
            DialogHeaderActions(onPrint = { printTab() }, onDismiss = onClose)
        }
    )
}

@Composable
fun renderPropertyCapitalGainsContent(
    activeAccount: ActiveAccount,
    obligation: FinalDeclarationObligation,
    propertyCapitalGainsDataModel: ResidentialDisposalsResult?,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit = {},
    onUpdateHMRC: () -> Unit = {},
    headerActions: @Composable () -> Unit = {},
) {
    val stateVertical = rememberScrollState()
    // msg1 is a local data load error and msg2 an HMRC fetch error. Both are null while the model
    // is null.
    val msg1 = propertyCapitalGainsDataModel?.dataErrorMessage
    val msg2 = propertyCapitalGainsDataModel?.hmrcErrorMessage
    // A null model counts as not matching, so currentDisplayControl turns compareWithPrevious on
    // while loading.
    val dataMatch = propertyCapitalGainsDataModel?.isConsistent() ?: false
    // Page margins apply only to the printed image; on screen the column fills the dialog edge to
    // edge.
    val padding = if(displayControl.isPrint) Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp) else Modifier

    Column(modifier = Modifier.fillMaxSize().then(padding)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Residential Property Gains", color = MaterialTheme.colorScheme.primary, style=MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
            Spacer(Modifier.weight(1f))
            if(!displayControl.isPrint) {
                headerActions()
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier=Modifier.padding(16.dp).widthIn(max=400.dp)) {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueBy)
                LabelledValue("Status", obligation.status)
            }

            // The status text appears only once a model is loaded and neither error is set. In
            // print it appears without the button.
            if (msg1 == null && msg2 == null && propertyCapitalGainsDataModel != null) {
                // Both labels call the same onUpdateHMRC; only the wording changes with dataMatch,
                // e.g. a consistent model gives "Refresh".
                var (label, text) = if (dataMatch) Pair("Refresh", "✅ HMRC records match my file data")
                else Pair("Update HMRC Records", "❌ HMRC records need updating")
                if(!displayControl.isPrint) {
                    Spacer(Modifier.width(48.dp))
                    Button(onClick = { onUpdateHMRC() }) { Text(label) }
                }
                Text(text, modifier = Modifier.padding(start = 16.dp))
            }
        }

        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))

        // An error ends the whole content here
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The return leaves renderPropertyCapitalGainsContent itself, not just the let block.
            // A load error therefore wins over a fetch error, and neither the spinner nor the
            // table is drawn after it.
            msg1?.let {
                ErrorSection("Residential Property Gains data load error :", it)
                return
            }
            msg2?.let {
                ErrorSection("Residential Property Gains data HMRC fetch error :", it)
                return
            }
        }

        when {
            // A null model with no error message is treated as still loading.
            propertyCapitalGainsDataModel==null -> CircularProgressIndicator()
            else ->{
                // Consistent data needs only one value column; otherwise each row shows the old
                // and new values side by side.
                val headLabel = if(dataMatch) "Value" else "Old Data -> New Data"
                // The chip set follows the same split: hideUnchanged when the copies match,
                // hideNotPresent when they differ.
                DataTitleChipButtonsRow(listOf("Description", headLabel , "Ref"), displayControl, onDisplayControlChange, if(dataMatch) listOf("hideUnchanged") else listOf("hideNotPresent"))

                // weight(1f) gives the box the height left below the header, so the scroll column
                // and scrollbar are bounded by the dialog rather than growing with their content.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    Column(modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 2.dp).verticalScroll(stateVertical))
                    {
                        // hasAnyData decides between the sections and the "nothing declared"
                        // message. Each section then appears only if its own has-data check
                        // passes.
                        if (propertyCapitalGainsDataModel.hasAnyData()) {
                            if(propertyCapitalGainsDataModel.hasNonPpdData()) {
                                renderDisposalsSectionTitle("Residential Property Disposals (non-PPD)", propertyCapitalGainsDataModel.matchesNonPpd())
                                // The HMRC submission time is printed once here, which is why the
                                // submittedOn key is filtered out of both entry sets below.
                                propertyCapitalGainsDataModel.hmrcSubmittedOn?.let { Text("Submitted $it", modifier = Modifier.padding(bottom = 8.dp, start = 16.dp)) }
                                // orEmpty turns a missing side into an empty set, so
                                // entryComparisonRows always gets two non-null collections.
                                var hmrcEntryComponents = propertyCapitalGainsDataModel.hmrcNonPpd?.entries?.filterNot {it.key.matchesNameOrAlias("submittedOn")}.orEmpty().toSet()
                                var dataEntryComponents = propertyCapitalGainsDataModel.dataNonPpd?.entries?.filterNot {it.key.matchesNameOrAlias("submittedOn")}.orEmpty().toSet()
                                Column(modifier= Modifier.padding(start = 16.dp)) {
                                    entryComparisonRows("",hmrcEntryComponents, dataEntryComponents, displayControl)
                                }
                                Spacer(Modifier.height(16.dp))
                            }

                            if(propertyCapitalGainsDataModel.hasOverrideData()) {
                                renderDisposalsSectionTitle("Report and Pay CGT on UK Property (PPD) Overrides", propertyCapitalGainsDataModel.matchesOverride())
                                // Override entries come from dataEntries with no submittedOn
                                // filter, unlike the non-PPD maps above.
                                var hmrcEntryComponents = propertyCapitalGainsDataModel.hmrcOverride?.dataEntries.orEmpty()
                                var dataEntryComponents = propertyCapitalGainsDataModel.dataOverride?.dataEntries.orEmpty()
                                Column(modifier= Modifier.padding(start = 16.dp)) {
                                    entryComparisonRows("",hmrcEntryComponents, dataEntryComponents, displayControl)
                                }
                            }
                        } else {
                            Text("No Residential Property Gains have been declared")
                        }

                        Spacer(Modifier.height(16.dp))
                    }

                    // The scrollbar shares stateVertical with the column, so dragging it scrolls
                    // the same content.
                    VerticalScrollbar(
                        adapter = rememberScrollbarAdapter(stateVertical),
                        modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                    )
                }
            }
        }
    }
}

/**
 * The tick or cross shows whether that single section matches, separately from the overall status
 * line at the top.
 */
@Composable
private fun renderDisposalsSectionTitle(title: String, matched: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TitleMedium(title)
        Text(if (matched) "✅" else "❌", modifier = Modifier.padding(start = 16.dp))
    }
}
