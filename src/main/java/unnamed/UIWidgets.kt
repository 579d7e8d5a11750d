/*
 * Builds Compose pieces for dialogs and summary tables: header and submit button rows, label/value
 * rows, and a bordered table of composable cells. buildRows makes one row of three cells for each
 * business key in the NI returns state, then at most one VAT row. Each entry cell picks a colour
 * from its days until due. The colour picked for the second entry is written into a shared
 * LongRef, and the row's first cell then reads it. CompactTable lays those rows out with fixed
 * column widths and drawn dividers. generateSubmitButtonRow returns a composable that keeps its
 * own flag for whether the declaration dialog is showing.
 */
package unnamed

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import kotlin.jvm.internal.Ref
import uk.co.norviria.pcmtd.data.NiReturnsState
import uk.co.norviria.pcmtd.data.VatAccountState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import uk.co.norviria.pcmtd.data.IEReturnDetail
import uk.co.norviria.pcmtd.data.VatObligations
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.ExperimentalFoundationApi

/**
 * Places an optional print icon and a dismiss button side by side, vertically centred.
 */
@Composable
fun DialogHeaderActions(
    onPrint: (() -> Unit)?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // With no print callback, neither the icon nor its 16dp spacer is placed, so the dismiss
        // button stands alone.
        if (onPrint != null) {
            HeaderIconButton(
                icon = Icons.Default.Print,
                label = "Print",
                onClick = onPrint
            )
            Spacer(Modifier.width(16.dp))
        }
        Button(
            onClick = onDismiss,
            content = DialogCancel
        )
    }
}

/**
 * Shows the label both as a hover tooltip and as the icon's content description; TooltipArea needs
 * the experimental foundation opt-in.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun HeaderIconButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    TooltipArea(
        tooltip = { Text(label) }
    ) {
        IconButton(onClick = onClick) {
            Icon(icon, contentDescription = label)
        }
    }
}

// Draws a thin rule in the outline colour along the bottom of the row.
@Composable
private fun Modifier.rowRule(): Modifier {
    // The colour is read here during composition because the drawBehind lambda runs in a draw
    // scope, where MaterialTheme cannot be read.
    val color = MaterialTheme.colorScheme.outlineVariant
    return drawBehind {
        // The line runs along y = size.height, so it sits on the bottom edge across the full
        // width.
        drawLine(color, Offset(0f, size.height), Offset(size.width, size.height))
    }
}

/**
 * The interaction source is remembered so the hover state survives recomposition; the background
 * is added only while the pointer is over the row.
 */
@Composable
internal fun Modifier.rowHighlight(): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()

    val highlightColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)

    // The background comes before rowRule, so the rule is drawn over the highlight; the 1dp
    // padding comes last and insets only the content.
    return this
        .hoverable(interactionSource)
        .then(
            if (isHovered) Modifier.background(highlightColor) else Modifier
        )
        .rowRule()
        .padding(vertical = 1.dp)
}

/**
 * Row showing a label on the left and its value on the right.
 */
@Composable
fun LabelledValue(label: String, value: String) {
    // Keeps the bodyMedium style but forces 16sp, so label and value share one size.
    val style = MaterialTheme.typography.bodyMedium.copy(fontSize = 16.sp)

    // Bottom alignment keeps the value level with the last line of the label when the label wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .rowRule()
            .padding(vertical = 1.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // Weight 1f gives the label all leftover width, which pushes the value to the right edge
        // at its natural width.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = style
        )
        Text(
            text = value,
            fontWeight = FontWeight.Medium,
            style = style
        )
    }
}

/** Three-column row of label, value and source; hidden when greyed rows are not to be shown. */
@Composable
fun SourceValueRow(
    label: String,
    value: String,
    source: String,
    displayControl: DisplayControl
) {
    // A greyed row is emitted only when greyed rows are enabled; a row that is not greyed always
    // shows, at full opacity, while a greyed one shows at alpha 0.55.
    if (displayControl.showAsGrey && !displayControl.showGreyed) return

    val base = MaterialTheme.colorScheme.onSurface
    val textColor = base.copy(alpha = if (displayControl.showAsGrey) 0.55f else 1f)
    val textStyle = MaterialTheme.typography.bodyLarge.copy(color = textColor)

    Row(
        modifier = Modifier.fillMaxWidth().rowHighlight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weights 350:250:420 sum to 1020, so the label gets about 34% of the width, the value
        // about 25% and the source about 41%.
        Text(
            label,
            modifier = Modifier.weight(350f),
            style = textStyle
        )

        Text(
            value,
            modifier = Modifier.weight(250f),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
            style = textStyle
        )

        Text(
            source,
            modifier = Modifier.weight(420f),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
            style = textStyle
        )
    }
}

/**
 * Label row in semi-bold italic, placed inside a fixed-width inner row.
 */
@Composable
fun SourceLabelRow(label: String, displayControl: DisplayControl) {
    // Same visibility rule as SourceValueRow: a greyed label is skipped unless greyed rows are
    // enabled.
    if (displayControl.showAsGrey && !displayControl.showGreyed) return

    val base = MaterialTheme.colorScheme.onSurface
    val textColor = base.copy(alpha = if (displayControl.showAsGrey) 0.55f else 1f)
    val textStyle = MaterialTheme.typography.bodyLarge.copy(
        color = textColor,
        fontWeight = FontWeight.SemiBold,
        fontStyle = FontStyle.Italic
    )

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The inner row is fixed at 600dp, so a long label wraps at that width even when the outer
        // row is wider.
        Row(
            modifier = Modifier.width(600.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(label, style = textStyle)
        }
    }
}

/**
 * Each row holds three cells: an action cell, then the first and second entries. Business rows
 * come first, in the key order of ieReturnDetailsMap. labelColMin and valueColMin are passed on as
 * the fallback and neutral colour values.
 */
fun buildRows(
    niReturnsState: NiReturnsState?,
    vatState: VatAccountState?,
    labelColMin: Long,
    valueColMin: Long,
    isLinked: Boolean = false,
    onNav: ((NavSection) -> Unit)? = null
): List<List<@Composable () -> Unit>> = buildList {
    val ieDetails = niReturnsState?.ieReturnDetailsMap
    if (niReturnsState != null && ieDetails != null) {
        val displayNamesMap = niReturnsState.businessData?.displayNames ?: emptyMap()
        ieDetails.keys.forEach { uuid ->
            val displayName = displayNamesMap[uuid] ?: uuid
            val detailsForBiz = niReturnsState.getIEDetailsToShow(uuid)
            // The ref starts at valueColMin, so with fewer than two entries (getOrNull(1) is null)
            // it is never overwritten and the action cell gets the neutral value.
            val refValueColMin = Ref.LongRef()
            refValueColMin.element = valueColMin
            // The detail cells are built before the shared value is read for the action cell
            val detailColumn0 = detailContent(detailsForBiz, labelColMin, valueColMin, refValueColMin, 0)
            // The position 1 call is the one that may overwrite refValueColMin, so both detail
            // calls must run before the action cell reads refValueColMin.element.
            val detailColumn1 = detailContent(detailsForBiz, labelColMin, valueColMin, refValueColMin, 1)
            add(listOf(
                actionContent(isLinked, onNav, valueColMin, displayName, NavSection.BusinessRefId(uuid, displayName), refValueColMin.element),
                detailColumn0,
                detailColumn1
            ))
        }
    }
    val vatObs = vatState?.vatObs?.obligations
    // The check is on the full obligations list, but the cells use obligationsToShow; if that is
    // empty, both obligation cells are empty composables.
    if (vatState != null && !vatObs.isNullOrEmpty()) {
        val filteredObs = vatState.obligationsToShow
        val refValueColMin = Ref.LongRef()
        refValueColMin.element = valueColMin
        val obligationColumn0 = obligationContent(filteredObs, labelColMin, valueColMin, refValueColMin, 0)
        val obligationColumn1 = obligationContent(filteredObs, labelColMin, valueColMin, refValueColMin, 1)
        add(listOf(
            actionContent(isLinked, onNav, valueColMin, NavSection.VatTab.label, NavSection.VatTab, refValueColMin.element),
            obligationColumn0,
            obligationColumn1
        ))
    }
}

/**
 * Draws nothing for an empty list. Each cell takes colWidths[colIndex], so a row with more cells
 * than widths fails with an index error.
 */
@Composable
fun CompactTable(
    rows: List<List<@Composable () -> Unit>>,
    colWidths: List<Dp>
) {
    if (rows.isEmpty()) return
    val borderColor = MaterialTheme.colorScheme.outlineVariant
    Column(
        modifier = Modifier.border(
            width = 1.dp,
            color = borderColor,
            shape = RoundedCornerShape(4.dp)
        )
    ) {
        // IntrinsicSize.Min makes each row as tall as its tallest cell, so the fillMaxHeight cells
        // and their dividers span the whole row.
        rows.forEachIndexed { rowIndex, row ->
            Row(
                modifier = Modifier.height(IntrinsicSize.Min).let { boxModifier ->
                    if (rowIndex == rows.lastIndex) {
                        boxModifier
                    } else {
                        // Every row except the last gets a bottom divider, because the outer
                        // rounded border already closes the last one.
                        boxModifier.withBackgroundOutline(borderColor)
                    }
                },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                row.forEachIndexed { colIndex, cellContent ->
                    Box(
                        modifier = Modifier.width(colWidths[colIndex]).fillMaxHeight().let { boxModifier ->
                            if (colIndex == row.lastIndex) {
                                boxModifier
                            } else {
                                // Every cell except the last gets a right-edge divider, for the
                                // same reason.
                                boxModifier.withBackgroundFill(borderColor)
                            }
                        }.padding(horizontal = 8.dp, vertical = 4.dp),
                        contentAlignment = Alignment.CenterStart
                    ) { cellContent() }
                }
            }
        }
    }
}

/**
 * The colour comes from the caller's composition, since drawBehind cannot read the theme itself.
 */
private fun Modifier.withBackgroundFill(color: Color) =
    this.drawBehind { drawRightEdge(color, this) }

private fun Modifier.withBackgroundOutline(color: Color) =
    this.drawBehind { drawBottomEdge(color, this) }

/**
 * Renders the given text in a small chip with rounded corners and the inverse surface colours.
 */
@Composable
private fun headerIconButton(iconAsset: String) =
    Surface(
        color = MaterialTheme.colorScheme.inverseSurface,
        shape = RoundedCornerShape(4.dp)
    ) {
        Text(
            text = iconAsset,
            color = MaterialTheme.colorScheme.inverseOnSurface,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
        )
    }

/**
 * The flag is remembered inside the returned lambda, so each place that calls it keeps its own
 * dialog state. The Print and "Save and close" buttons are always placed, with "Save and close"
 * calling onPrintEnabled.
 */
fun generateSubmitButtonRow(
    legalDeclaration: String?,
    declarationLabel: String,
    onSubmit: (() -> Unit)?,
    onPrint: () -> Unit,
    submitEnabled: Boolean,
    onPrintEnabled: () -> Unit,
    onSubmitLabel: String
): @Composable () -> Unit = {
    val showDeclarationDialog = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (onSubmit != null) {
            // Keyed on the label and the callback, so the click handler is rebuilt when either
            // changes and never calls a stale onSubmit.
            val dialogLambda = remember(declarationLabel, onSubmit) {
                { onLabelClick(declarationLabel, onSubmit, showDeclarationDialog) }
            }
            Button(
                onClick = dialogLambda,
                enabled = submitEnabled
            ) { submitButtonLabel(onSubmitLabel) }
            Spacer(Modifier.width(24.dp))
        }
        Button(
            onClick = onPrint,
            content = { Text("Print current portion") }
        )
        Spacer(Modifier.width(24.dp))
        Button(
            onClick = onPrintEnabled,
            content = { Text("Save and close") }
        )
    }
    if (readFlag(showDeclarationDialog) && onSubmit != null) {
        // The dialog shows only while the flag is set and onSubmit is non-null. Confirming clears
        // the flag and then submits, while cancelling only clears it.
        val onDismiss = remember(onSubmit) {
            { dismissAndInvoke(onSubmit, showDeclarationDialog) }
        }
        // No keys are needed because it captures only the remembered state object, which stays the
        // same across recompositions.
        val onCancel = remember { { hideState(showDeclarationDialog) } }
        // When there is no declaration text, the literal "SUBMIT" is passed in its place.
        LegalDeclarationDialog(
            declarationLabel,
            legalDeclaration ?: "SUBMIT",
            onDismiss,
            onCancel
        )
    }
}

// With a declaration to confirm, the dialog is shown first; otherwise the submit runs at once
private fun onLabelClick(
    declarationLabel: String,
    onSubmit: () -> Unit,
    showDeclarationDialog: MutableState<Boolean>
) {
    // A blank label such as "" or "  " skips the dialog and submits straight away.
    if (declarationLabel.isNotBlank()) setFlag(showDeclarationDialog, true)
    else onSubmit()
}

/**
 * The flag is cleared before onSubmit runs, so the dialog is hidden even if onSubmit throws.
 */
private fun dismissAndInvoke(onSubmit: (() -> Unit), showDeclarationDialog: MutableState<Boolean>) {
    setFlag(showDeclarationDialog, false)
    onSubmit()
}

private fun hideState(showDeclarationDialog: MutableState<Boolean>) {
    setFlag(showDeclarationDialog, false)
}

@Composable
internal fun RowScope.submitButtonLabel(label: String) {
    Text(label)
}

private fun noValue(): Nothing? = null

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Returns an empty composable when there is no entry at position. Colour order: due in 0 days or
 * fewer gives fallback, 1 to 7 gives urgent, 8 to 38 with the period end already past gives
 * upcoming, and anything else gives neutral.
 */
private fun obligationContent(
    items: List<VatObligations.VatObligation?>,
    fallback: Long,
    neutral: Long,
    accent: Ref.LongRef,
    position: Int
): @Composable () -> Unit {
    val value = items.getOrNull(position) ?: return {}
    // A closed obligation uses the neutral value and returns before the accent write, so a closed
    // second entry leaves the caller's ref unchanged.
    if (!value.open) return { VatObligationCell(value, neutral) }
    val days = value.dueInDays
    // This uses strictly less than zero: with dueInDays 20 and an end date of today, daysUntil is
    // 0, so the entry gets neutral rather than upcoming.
    val periodEnded = DateFormatter.daysUntil(value.end) < 0
    val appColor = if (days <= 0) fallback
                   else if (days <= 7) urgentColor()
                   else if (days <= 38 && periodEnded) upcomingColor()
                   else neutral
    // The colour picked for the second entry is handed back to the caller
    if (position == 1) accent.element = appColor
    return { VatObligationDueCell(value, appColor) }
}

/**
 * A clickable cell gets a label button that uses accentColor and passes section to onSelect.
 * Otherwise it shows plain text in textColor, and accentColor is not used.
 */
private fun actionContent(
    clickable: Boolean,
    onSelect: ((NavSection) -> Unit)?,
    textColor: Long,
    label: String,
    section: NavSection,
    accentColor: Long
): @Composable () -> Unit {
    return if (clickable) { { ObligationLabelButton(onSelect, section, label, accentColor) } }
        else { { PlainLabelText(label, textColor) } }
}

/**
 * Follows the same colour order as obligationContent but has no open check. The period counts as
 * ended from the end day itself (≤ 0), so dueInDays 20 with an end date of today gives upcoming.
 */
private fun detailContent(
    items: List<IEReturnDetail>,
    fallback: Long,
    neutral: Long,
    accent: Ref.LongRef,
    position: Int
): @Composable () -> Unit {
    val value = items.getOrNull(position) ?: return {}
    val days = value.dueInDays
    val periodEnded = DateFormatter.daysUntil(value.periodEndIso) <= 0
    val appColor = if (days <= 0) fallback
                   else if (days <= 7) urgentColor()
                   else if (days <= 38 && periodEnded) upcomingColor()
                   else neutral
    // The colour picked for the second entry is handed back to the caller
    if (position == 1) accent.element = appColor
    return { ObligationDetailCell(value, appColor) }
}

private fun noop1() = Unit
private fun noop2() = Unit
