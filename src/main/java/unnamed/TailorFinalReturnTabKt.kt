/*
 * Builds the Compose tab where a user tailors the final Self Assessment return for one account and
 * triggers the final tax calculation. The screen reads the account's FinalReturnConfig and the
 * per-question ReturnState map in FinalReturnState, and does not change either itself. A yes/no
 * choice goes out through onCreate as a new config, opening a question goes through onSelected,
 * and the trigger dialog calls onTriggerFinalCalculation and then onDismiss. The header status and
 * each question row use the same two rules, isSelectedOrAnswered and isOverridden, so a row's tick
 * and the overall match message agree. A null section state is treated as still loading.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcmtd.data.FinalDeclarationObligation
import uk.co.norviria.pcmtd.data.FinalReturnConfig

/**
 * Lays out three bands from top to bottom: a title row, the obligation details with the derived
 * status and trigger button, and a scrollable list of question rows under a column header. The
 * caller owns scrollState, so it decides how long the list position lasts. showAll, the dialog
 * flag and the provisional tick are local remembered state.
 */
@Composable
fun TailorFinalReturnTab(
    activeAccount: ActiveAccount,
    isTestMode: Boolean,
    obligation: FinalDeclarationObligation,
    finalReturnState: FinalReturnState,
    sectionOrder: List<ReturnQuestion>,
    scrollState: ScrollState,
    onCreate: (FinalReturnConfig) -> Unit,
    onSelected: (ReturnQuestion) -> Unit,
    onTriggerFinalCalculation: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // An account without a saved config falls back to a default FinalReturnConfig. Every
    // isSelected and withSelected call below therefore gets a non-null config, and a yes/no change
    // then sends onCreate a config built from that default.
    val config = activeAccount.finalReturnConfig ?: FinalReturnConfig()

    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Tailor your Final Self Assessment Return",
                color      = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style      = MaterialTheme.typography.titleLarge
            )
            Spacer(Modifier.width(48.dp))
            TitleLarge(activeAccount.displayName)
            Spacer(Modifier.weight(1f))
            // The header actions receive the same onDismiss that the dialog's OK button calls
            // after triggering.
            DialogHeaderActions(null, onDismiss)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.padding(16.dp).widthIn(max = 400.dp)) {
                LabelledValue("NI#", activeAccount.nino)
                LabelledValue("Period", obligation.period)
                LabelledValue("Due by", obligation.dueDate)
                LabelledValue("Status", obligation.status)
            }
            // derive status & summary
            val isLoading = finalReturnState.sections.values.any { it == null }
            // True when every loaded section passes isOverridden. Null sections are skipped here
            // because the loading branch wins first. Example: a section with dataMatch true,
            // answered yes, but with neither file nor HMRC data fails isOverridden, so records is
            // false and the trigger button is hidden.
            val records = finalReturnState.sections.all { (id, returnState) ->
                returnState == null ||
                        isOverridden(id.isSelected(config), returnState)
            }
            if (isLoading) {
                CircularProgressIndicator()
                Spacer(Modifier.width(16.dp))
                Text("Loading HMRC data, please wait ...")
            } else {
                // An empty title marks a mismatch: the check below then draws no button, only the
                // ❌ message.
                val (statusTitle, statusMessage) = if (records) {
                    "Trigger Final Tax Calculation" to "✅ HMRC records match my file data"
                } else {
                    "" to "❌ HMRC records do not match my file data"
                }
                Spacer(Modifier.width(48.dp))
                if (statusTitle.isNotEmpty()) {
                    // Remembered inside this branch, so when records turns false the button leaves
                    // the composition and an open dialog is dropped. A later match starts it
                    // closed again.
                    var showDialog by remember { mutableStateOf(false) }
                    Button(onClick = { showDialog = true }) { Text(statusTitle) }

                    if (showDialog) {
                        // the final calculation may only be triggered once the period has ended (always in test mode)
                        val lastEnd = isTestMode ||
                                DateFormatter.daysUntil(obligation.periodEndDate) < 0
                        // Remembered inside the showDialog branch, so the tick is cleared each
                        // time the dialog is reopened.
                        var provisionalChecked by remember { mutableStateOf(false) }
                        // The actions slot reads provisionalChecked as it composes, so ticking the
                        // box recomposes it and switches the string sent on OK between
                        // intent-to-amend and intent-to-finalise.
                        showAppDialog(
                            title = "Final or Provisional Figures",
                            onDismiss = { showDialog = false },
                            width = 600.dp,
                            height = 550.dp,
                            actions = {
                                val provisional = if (provisionalChecked) "intent-to-amend" else "intent-to-finalise"
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(16.dp),
                                    horizontalArrangement = Arrangement.End,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    dialogButton("Cancel", onClick = { showDialog = false })
                                    Spacer(Modifier.width(48.dp))
                                    // OK sends the chosen intent string and then closes the whole
                                    // tab through onDismiss, not just this dialog. lastEnd goes to
                                    // dialogButton with the label, and the notes at the bottom of
                                    // the dialog explain when it is false.
                                    dialogButton("OK", lastEnd) { onTriggerFinalCalculation(provisional); onDismiss() }
                                }
                            }
                        ) {
                            Box(Modifier.fillMaxSize().padding(16.dp)) {
                                Column(
                                    verticalArrangement = Arrangement.Absolute.spacedBy(12.dp)
                                ) {
                                    subLabelRecompose("A tax calculation will be triggered based on your answers to the questions and any associated data.")
                                    Text("'View/Submit' this calculation to submit your final tax return.")
                                    Text("Note. It can take up to 60 minutes for the calculation to complete.")
                                    Text("Tick the box below if any of your data is provisional")
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Checkbox(
                                            checked = provisionalChecked,
                                            onCheckedChange = { provisionalChecked = it }
                                        )
                                        Spacer(Modifier.width(8.dp))
                                        Text("My data contains provisional values")
                                    }
                                    // These lines appear only outside test mode while the period
                                    // end has not yet passed.
                                    if (!lastEnd) {
                                        subLabelRecompose("Note. Tax year ${obligation.taxYear} finishes on ${DateFormatter.formatDate(obligation.periodEndDate)}")
                                        subLabelRecompose("Trigger final calculation not possible yet!")
                                    }
                                }
                            }
                        }
                    }
                }
                Text(
                    text = statusMessage,
                    modifier = Modifier.padding(start = 16.dp)
                )
            }
        }

        HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp))

        // When false, only simple sections, questions answered yes and questions with file or HMRC
        // data are shown. When true, every entry of sectionOrder is shown.
        var showAll by remember { mutableStateOf(false) }

        ConfigTitleRow()

        // The Box lets the scrollbar overlay the right edge of the column; the column's 24dp end
        // padding leaves room for the 16dp bar.
        Box(modifier = Modifier.fillMaxSize()) {
        Column(
                modifier = Modifier
                    .verticalScroll(scrollState)
                    .padding(start = 16.dp, end = 24.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Filtering keeps sectionOrder's order. A question whose state is still null and
                // which is neither simple nor selected stays hidden until showAll is on, because
                // both data checks see null.
                sectionOrder
                    .filter { type ->
                        showAll
                                || type.isSimpleSection || type.isSelected(config) == true
                                || finalReturnState.getSection(type).let { returnState -> returnState?.hasHmrcData == true || returnState?.hasFileData == true }
                    }
                    .forEach { type ->
                        key(type) {
                            // Keyed by the question, so each row's composition stays tied to its
                            // question when the filter adds or removes rows. onChange passes the
                            // yes/no value into withSelected, and the resulting config goes to
                            // onCreate for the caller to store.
                            ConfigTaxItemRow(
                                label = type.label,
                                manualSelected = type.isSelected(config),
                                returnState = finalReturnState.getSection(type),
                                help = type.help,
                                onSelected = { onSelected(type) },
                                onChange = { onCreate(type.withSelected(config, it)) }
                            )
                        }
                    }
                // The toggle is the last child of the scrolled column, so it moves with the rows
                // rather than staying pinned.
                Button(onClick = { showAll = !showAll }) {
                    Icon(
                        imageVector = if (showAll) Icons.Default.ArrowUpward else Icons.Default.ArrowDownward,
                        contentDescription = "Filter options"
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(if(showAll) "Show only common and in-use" else "Show all other income and reliefs")
                }
            }
            // Vertical scrollbar
            VerticalScrollbar(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(16.dp)
                    .fillMaxHeight(),
                adapter = rememberScrollbarAdapter(scrollState)
            )
        }
    }
}

// Unified selection & override logic
private fun isSelectedOrAnswered(
    section: Boolean?,
    returnState: ReturnState?
): Boolean = section == true || returnState?.hasFileData == true || returnState?.hasHmrcData == true

/**
 * Treats a question as selected when the user answered yes, or when the file or HMRC already holds
 * data for it. A null returnState counts only the manual choice. Example: isSelected false with
 * hasHmrcData true still gives true.
 */
fun isItemSelected(
    type: ReturnQuestion,
    config: FinalReturnConfig,
    returnState: ReturnState?
): Boolean {
    val selected = type.isSelected(config)
    return isSelectedOrAnswered(selected, returnState)
}

/**
 * A section counts as matching only when dataMatch is true, and a section answered yes with
 * neither file nor HMRC data stays unmatched. A null returnState gives false. Example: with
 * dataMatch true and no data, a section value of null gives true, while true gives false.
 */
private fun isOverridden(section: Boolean?, returnState: ReturnState?): Boolean {
    return returnState?.dataMatch == true &&
            (section != true || returnState.hasFileData || returnState.hasHmrcData)
}

/**
 * Column header for the question list. The 80dp key column, the 8dp gap and the 240dp review
 * column repeat the widths used in ConfigTaxItemRow, and both rows sit behind 16dp of start
 * padding, so the headings line up with the rows.
 */
@Composable
private fun ConfigTitleRow() {
    // The key dialog's open flag lives only in this header and resets if the header leaves the
    // composition.
    var showKeyDialog by remember { mutableStateOf(false) }
    val keyIconSize = 24.dp
    Row(modifier = Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(modifier = Modifier.width(80.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Text("Key", fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            IconButton(
                onClick = { showKeyDialog = true },
                modifier = Modifier.size(keyIconSize)
            ) {
                Icon(Icons.Default.Info, contentDescription = "Show Key")
            }
        }
        Spacer(Modifier.width(8.dp))
        Text(
            "Review",
            modifier = Modifier.width(240.dp),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.width(60.dp))
        Text("Description", fontWeight = FontWeight.Bold)
    }
    if (showKeyDialog) {
        AlertDialog(
            onDismissRequest = { showKeyDialog = false },
            confirmButton = {
                TextButton(
                    onClick = { showKeyDialog = false }
                ) { Text("Close") }
            },
            icon = { Icon(Icons.Default.Info, contentDescription = null) },
            title = { Text("Key") },
            text = {
                Column {
                    // These are the symbols ConfigTaxItemRow draws in its key column.
                    KeyInfoRow("F", "Data in my file")
                    KeyInfoRow("H", "Data held by HMRC")
                    KeyInfoRow("✅", "HMRC records match my file data")
                    KeyInfoRow("❌", "HMRC records do not match my file data")
                }
            }
        )
    }
}
/**
 * The fixed 32dp symbol column keeps the descriptions aligned whether the symbol is a letter or an
 * emoji.
 */
@Composable
internal fun KeyInfoRow(symbol: String, description: String) {
    Row(verticalAlignment = Alignment.Top) {
        Text(
            symbol,
            modifier = Modifier.width(32.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold
        )
        Text(description)
    }
}

/**
 * One question row: key marks, detail button, yes/no choice and help text. A null returnState
 * means the section is still loading. A spinner then replaces the F/H/tick marks, and both the
 * button and the choice are disabled.
 */
@Composable private fun ConfigTaxItemRow(
    label: String,
    manualSelected: Boolean?,
    returnState: ReturnState? = null,
    help: String,
    onSelected: () -> Unit,
    onChange: (Boolean) -> Unit
) = Row(verticalAlignment = Alignment.CenterVertically) {
    val fileData = returnState?.hasFileData
    val hmrcData = returnState?.hasHmrcData
    // The detail button is enabled only for a loaded question that is answered yes or has file or
    // HMRC data.
    val detailEnabled = returnState != null && (manualSelected == true || fileData == true || hmrcData == true)
    // When file or HMRC data exists, yes shows as chosen even if the user's own answer is no or
    // unset. optionsEnabled then locks the choice.
    val selected = isSelectedOrAnswered(manualSelected, returnState)
    // the yes/no choice is only editable while neither the file nor HMRC holds data for this item
    val optionsEnabled = returnState != null && fileData != true && hmrcData != true
    val override = isOverridden(manualSelected, returnState)
    val labelWidth = 80.dp
    Row(modifier = Modifier.width(labelWidth), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
        if (null == returnState) {
            CircularProgressIndicator()
        } else {
            // A bold primary letter shows when that side holds data and a faded light letter when
            // it does not, so both letters keep their place in the 80dp column.
            if (fileData == true) Text("F", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold) else Text("F", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), fontWeight = FontWeight.Light)
            Spacer(Modifier.width(8.dp))
            if (hmrcData == true) Text("H", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold) else Text("H", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), fontWeight = FontWeight.Light)
            Spacer(Modifier.width(8.dp))
            // Uses the same isOverridden rule as the header status, so one ❌ here is enough to
            // hide the trigger button.
            Text(if (override) "✅" else "❌")
        }
    }
    Spacer(Modifier.width(8.dp))
    val detailButtonWidth = 240.dp
    Button(
        onClick = onSelected,
        modifier = Modifier.width(detailButtonWidth),
        enabled = detailEnabled
    ) { Text(label, fontWeight = FontWeight.Bold) }
    Spacer(Modifier.width(8.dp))
    SingleChoiceSegmentedButtonRow {
        val options = listOf("yes","no")
        // Index 0 is yes: it is lit when selected is true and clicking it sends true. Index 1 is
        // lit when selected is false and sends false. itemShape rounds only the outer ends of the
        // pair.
        options.forEachIndexed { index, label ->
            SegmentedButton(
                selected = selected == (index == 0),
                onClick = { onChange(index == 0) },
                shape = SegmentedButtonDefaults.itemShape(index, options.size),
                enabled = optionsEnabled
            ) { Text(label, fontSize = MaterialTheme.typography.labelLarge.fontSize) }
        }
    }
    Spacer(Modifier.width(8.dp))
    // The help column takes whatever width is left after the fixed key, button and choice widths,
    // so long help text wraps here.
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 4.dp)) {
        Text(help)
    }
}

/** A line of the trigger dialog that stands out from the plain text around it. */
@Composable
private fun subLabelRecompose(text: String) = Text(text, fontWeight = FontWeight.Bold)
