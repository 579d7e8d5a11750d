/*
 * Composable building blocks for report screens: titles, status and error text, an action-button
 * panel, rows of source values and value comparisons, a header row of filter chips, table cells
 * for obligations, and edge-drawing helpers. SourceValueRows walks a map of entries recursively
 * and sends scalar entries to SourceValueRow. The SourceComparisonRow overloads narrow entries or
 * path/reference pairs down to strings and end in the five-argument overload that draws the row. A
 * DisplayControl value is passed down by value to every row. The chip rows never change it in
 * place; they hand a flipped copy to a callback, so the caller must store that copy and pass it
 * back in for the change to show.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import uk.co.norviria.pcmtd.data.DataType
import uk.co.norviria.pcmtd.data.ValueMap
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import uk.co.norviria.pcmtd.data.IEReturnDetail
import uk.co.norviria.pcmtd.data.VatObligations
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.ui.platform.testTag

@Composable
fun TitleLarge(s: String, modifier: Modifier = Modifier) {
    Text(
        s, modifier = modifier,
        style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold
    )
}

@Composable
fun TitleMedium(s: String, modifier: Modifier = Modifier) {
    Text(
        s, modifier = modifier,
        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold
    )
}

/**
 * Stacks the title above the error message with an 8dp gap, and draws the message in
 * AppColors.swatch12.
 */
@Composable
fun ErrorSection(title: String, error: String, modifier: Modifier = Modifier) {
    Column(
        modifier, verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TitleMedium(title)
        Spacer(Modifier.height(8.dp))
        Text(error, color = AppColors.swatch12)
    }
}

@Composable
fun StatusText(s: String, modifier: Modifier = Modifier) {
    Text(
        s,
        modifier,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Returns a composable lambda instead of drawing directly, so a caller can pass the panel as slot
 * content; every argument is captured when the lambda is built. The chips wrap to new lines when
 * space runs out.
 */
fun actionPanel(
    helpSubmitText: String = "",
    successButtKey: String = "SUBMIT",
    buttLabel: String = "Send to HMRC",
    isSubmitButtonEnabled: Boolean = true,
    clickSubmit: () -> Unit = {},
    newReportButtonClick: (() -> Unit)? = null,
    backButtonClick: () -> Unit = {},
): @Composable () -> Unit = {
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(dimens.grid_1),
        verticalArrangement = Arrangement.Top,
    ) {
        // The new-report button appears only when a callback is given; the submit button is always
        // drawn, and always last.
        if (newReportButtonClick != null) {
            NavigationButton(
                stringResource(Res.string.start_new_report),
                newReportButtonClick
            )
        }
        // successButtKey becomes the submit button's test tag; a blank helpSubmitText gives a
        // button with no tooltip.
        MinorActionButton(
            buttLabel,
            successButtKey,
            isSubmitButtonEnabled,
            clickSubmit,
            helpSubmitText
        )
    }
}

/** Spacing steps of the layouts: grid_1 is the base 8dp step. */
object dimens {
    val grid_1 = 8.dp
}

// Secondary navigation, such as starting a new report.
@Composable
fun NavigationButton(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick) { Text(text) }
}

// key tags the button for lookup; helpText, when given, shows as a tooltip.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MinorActionButton(label: String, key: String, enabled: Boolean, onClick: () -> Unit, helpText: String = "") {
    // The button is built once so that both branches draw the same button; a help text of only
    // whitespace counts as blank and gets no tooltip.
    val button = @Composable { Button(onClick = onClick, modifier = Modifier.testTag(key), enabled = enabled) { Text(label) } }
    if (helpText.isBlank()) button()
    else TooltipArea(tooltip = { Surface(tonalElevation = 4.dp) { Text(helpText, Modifier.padding(8.dp)) } }) { button() }
}

// The chips' click handlers: each hands back a copy with one flag flipped.
private fun toggleAllFlags(onChange: (DisplayControl) -> Unit, displayControl: DisplayControl) =
    onChange(displayControl.copy(showUnchanged = !displayControl.showUnchanged))

/**
 * Used by the hide-not-present chip; showGreyed decides whether rows with no cell (drawn as "Not
 * Present") are shown.
 */
private fun toggleEnabledFlag(onChange: (DisplayControl) -> Unit, displayControl: DisplayControl) =
    onChange(displayControl.copy(showGreyed = !displayControl.showGreyed))

/**
 * Used by the path chip to show or hide the bracketed file path in the source column.
 */
private fun toggleSelectedFlag(onChange: (DisplayControl) -> Unit, displayControl: DisplayControl) =
    onChange(displayControl.copy(showFilePath = !displayControl.showFilePath))

/**
 * Used by the sheet-name chip to show or hide the "Sheet!" part of the cell reference.
 */
private fun toggleVisibleFlag(onChange: (DisplayControl) -> Unit, displayControl: DisplayControl) =
    onChange(displayControl.copy(showSheetName = !displayControl.showSheetName))

/**
 * Each level of nesting adds two spaces to prefix, and the label rows use that prefix as their
 * indent.
 */
@Composable
fun SourceValueRows(
    prefix: String = "",
    entries: Collection<Map.Entry<ValueMap, DataCell?>>,
    displayControl: DisplayControl
) {
    // An empty cell is a value the section does not hold: nothing to show for it.
    @Suppress("UNCHECKED_CAST")
    (entries.filter { it.value != null } as List<Map.Entry<ValueMap, DataCell>>).forEach { e ->
        val vm = e.key
        // STRUCT and LIST entries get a label row followed by their children, and any other data
        // type becomes a single value row.
        when (vm.dataType) {
            DataType.STRUCT -> {
                // If the cell is not a StructValue, the safe cast gives null and the entry draws
                // nothing.
                val dc = (e.value as? StructValue)?.struct
                // A struct with no data draws nothing, not even its label.
                if (dc != null && dc.hasData()) {
                    // The gap above a struct shrinks as nesting deepens, using integer division.
                    // At the top level, prefix "" is coerced to length 1 and gives 16dp. With "  "
                    // the gap is 8dp, with "   " it is 5dp, and with "    " it is 4dp.
                    Spacer(modifier = Modifier.height((16 / prefix.length.coerceAtLeast(1)).dp))
                    SourceLabelRow(prefix, e, "", displayControl)
                    // Recurses into the struct's own entries, indented two more spaces.
                    SourceValueRows("  $prefix", dc.dataEntries, displayControl)
                }
            }
            DataType.LIST -> {
                // A null list, an empty list, or a cell that is not an ObjectListCell draws
                // nothing.
                val sList = (e.value as? ObjectListCell)?.value
                val iCell = sList?.firstOrNull()
                if (sList != null && iCell != null) {
                    // Only the first element's type is checked. Later elements that are not
                    // StructValue fall back to an empty entry list and show only their label.
                    if (iCell.dataType == DataType.STRUCT) {
                        val listSize = sList.size
                        for (idx in 0 until listSize) {
                            // The 1-based index is shown only when there is more than one element.
                            // Three elements give " [1]", " [2]" and " [3]"; a single element
                            // gives no suffix.
                            val idxText = if (listSize > 1) " [${idx + 1}]" else ""
                            Spacer(modifier = Modifier.height(8.dp))
                            SourceLabelRow(prefix, e, idxText, displayControl)
                            // Elements of a struct list are indented one level below the list label
                            SourceValueRows(
                                "  $prefix",
                                (sList.getOrNull(idx) as? StructValue)?.struct?.dataEntries ?: emptyList(),
                                displayControl
                            )
                        }
                    } else {
                        Text("TBD non struct list element!!!")
                    }
                }
            }
            else -> {
                // Scalar entries draw one row at the current indent.
                SourceValueRow(prefix, e, displayControl )
            }
        }
    }
}

@Composable
fun SourceValueRow(
    prefix: String = "",
    dse: Map.Entry<ValueMap, DataCell?>?,
    displayControl: DisplayControl
) {
    // A control already marked grey hides the row unless showGreyed is on.
    if (displayControl.showAsGrey && !displayControl.showGreyed) return
    // A null entry gets the label "???Name", still preceded by prefix.
    val label = prefix + (dse?.let { ValueMatcher.getDisplayLabel(it.key) } ?: "???Name")
    val rawValue = dse?.value?.toString() ?: ""
    var value = rawValue
    // Only non-empty DATE values are reformatted; other types show their cell's toString().
    if (dse?.key?.dataType == DataType.DATE && rawValue.isNotEmpty()) {
        value = DateFormatter.formatDate(rawValue)
    }

    val cell = dse?.value
    // The source column is built from up to three parts. For path "a.xlsx" and reference
    // "Sheet1!B4" with all flags on, it reads "[a.xlsx]Sheet1!B4". With only the cell flag on, it
    // reads "B4".
    val sourceControl = if (cell != null) {
        val path = if (displayControl.showFilePath && cell.path.isNotEmpty())
            "[${cell.path}]" else ""
        val sheetName = if (displayControl.showSheetName)
            // substringBefore with an empty default gives no sheet part when the reference has no
            // "!". In that case substringAfter below returns the whole reference.
            cell.cellReference.substringBefore("!", "")
                .let { if (it.isEmpty()) "" else "$it!" }
        else ""
        val cellRef = if (displayControl.showCellRef)
            cell.cellReference.substringAfter("!")
        else ""
        "$path$sheetName$cellRef" to displayControl
    } else {
        // A missing cell is skipped unless showGreyed is on. If shown, it is passed on with
        // showAsGrey set, so it is drawn dimmed.
        if (!displayControl.showGreyed) return
        "Not Present" to displayControl.copy(showAsGrey = true)
    }
    // Hands label, formatted value, source text and the (possibly greyed) control to the
    // SourceValueRow overload that takes strings.
    SourceValueRow(label, value, sourceControl.first, sourceControl.second)
}

@Composable
fun SourceComparisonRow(
    prefix: String = "",
    dse: Map.Entry<ValueMap, DataCell?>?,
    newDse: Map.Entry<ValueMap, DataCell?>?,
    displayControl: DisplayControl
) {
    // With comparison off, newDse is ignored and only dse is drawn, as a plain value row.
    if (!displayControl.compareWithPrevious) {SourceValueRow(prefix,dse,displayControl); return }
    // The label comes from dse, then from newDse, then the "???Name" fallback.
    val label = prefix + (
            dse?.let { ValueMatcher.getDisplayLabel(it.key) }
                ?: newDse?.let { ValueMatcher.getDisplayLabel(it.key) }
                ?: "???Name"
            )
    // A missing entry or cell shows as "absent". DATE values are formatted before comparing, so
    // equal dates in either form still match.
    val value = dse?.value?.toString()?.let {
        if (dse.key.dataType == DataType.DATE && it.isNotEmpty()) DateFormatter.formatDate(it) else it
    } ?: "absent"
    // oldValue is read from newDse, with the same formatting as value.
    val oldValue = newDse?.value?.toString()?.let {
        if (newDse.key.dataType == DataType.DATE && it.isNotEmpty()) DateFormatter.formatDate(it) else it
    } ?: "absent"
    // Equal strings become "unchanged", or the whole row is skipped when showUnchanged is off. Two
    // missing entries both read "absent" and so count as equal.
    val oldValueDisplay = if (oldValue == value) {if (displayControl.showUnchanged) "unchanged" else return} else oldValue
    // The source location comes from newDse when present, otherwise from dse.
    val displayEntry = newDse ?: dse
    // Only when both entries are null is the row dimmed, and then it is hidden unless showGreyed
    // is on.
    val realKm = if (displayEntry == null) displayControl.copy(showAsGrey = true) else displayControl

    if (realKm.showAsGrey && !realKm.showGreyed) return
    val cell = displayEntry?.value
    val sourceControl = if (cell != null) {
        val path = if (realKm.showFilePath && cell.path.isNotEmpty())
            "[${cell.path}]" else ""
        val sheetName = if (realKm.showSheetName)
            cell.cellReference.substringBefore("!", "")
                .let { if (it.isEmpty()) "" else "$it!" }
        else ""
        val cellRef = if (realKm.showCellRef)
            cell.cellReference.substringAfter("!")
        else ""
        "$path$sheetName$cellRef"
    } else {
        "Not Present"
    }
    // Passes oldValueDisplay as the compared value, so the drawn row shows value, an arrow, and
    // "unchanged" or the other value.
    SourceComparisonRow(label, value, oldValueDisplay, sourceControl, realKm)
}

@Composable
fun SourceComparisonRow(
    label: String,
    value: String,
    sourcePair: Pair<String,String>?,
    displayControl: DisplayControl
) {
    // A null pair means no location is known: the row is dimmed and reads "Not Present" in the
    // source column.
    val realKm = if (sourcePair == null) displayControl.copy(showAsGrey = true) else displayControl
    if (realKm.showAsGrey && !realKm.showGreyed) return
    val sourceControl = if (sourcePair != null) {
        // The pair's first part is the file path and its second part the sheet-qualified cell
        // reference. Both are split the same way as in SourceValueRow.
        val path = if (realKm.showFilePath && sourcePair.first.isNotBlank())
            "[${sourcePair.first}]" else ""
        val sheetName = if (realKm.showSheetName)
            sourcePair.second.substringBefore("!", "")
                .let { if (it.isEmpty()) "" else "$it!" }
        else ""
        val cellRef = if (realKm.showCellRef)
            sourcePair.second.substringAfter("!")
        else ""
        "$path$sheetName$cellRef"
    } else {
        "Not Present"
    }
    // newVal is null, so the drawn row has no arrow or second value.
    SourceComparisonRow(label, value, null, sourceControl, realKm)
}

// Labels a row with prefix + the entry's display label + postFix.
@Composable
fun SourceLabelRow(
    prefix: String? = "",
    dse : Map.Entry<ValueMap, DataCell?>?,
    postFix: String? = "",
    displayControl: DisplayControl
) {
    // A null entry or key gives "???Name". prefix and postFix are nullable, and a null one is
    // written as the text "null" by the string template.
    val label = dse?.key?.let {
        ValueMatcher.getDisplayLabel(it)
    } ?: "???Name"

    SourceLabelRow( "$prefix$label$postFix", displayControl)
}

@Composable
fun SourceComparisonRow(
    label: String,
    value: String?,
    newVal: String? = null,
    source: String,
    displayControl: DisplayControl
) {
    // Every path into the row drawing repeats this check, because the entry-level overloads may
    // set showAsGrey just before calling here.
    if (displayControl.showAsGrey && !displayControl.showGreyed)
    {
        return //skip
    }

    // compareStr is null when newVal is null, which drops the arrow column. It is "unchanged" when
    // the two strings match, or the row is skipped if showUnchanged is off. Otherwise it is
    // newVal.
    val compareStr = if(newVal != null && newVal == value)
    {
        if (!displayControl.showUnchanged)
        {
            return
        }
        "unchanged"
    }
    else newVal

    // Dimmed rows use 55% alpha on the onSurface colour; other rows are fully opaque.
    val rowTextColour = MaterialTheme.colorScheme.run {
        onSurface.copy(alpha =
            if (displayControl.showAsGrey) {
                0.55f
            } else {
                1f
            }
        )
    }
    val rowTextStyle = MaterialTheme.typography.bodyLarge.copy(
        color = rowTextColour
    )

    // The weights 350:250:420 split the width about 34%, 25% and 41% between label, values and
    // source. DataTitleChipButtonsRow uses the same weights, so header columns line up with the
    // rows.
    Row(
        modifier = Modifier
            .fillMaxWidth().rowHighlight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            modifier = Modifier.weight(350f),
            text = label,
            style = rowTextStyle,
        )
        // The two value texts each take weight 1, so they share the middle column equally around
        // the fixed-width arrow.
        Row(
            modifier = Modifier.weight(250f),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                modifier = Modifier.weight(1f),
                text = value ?: "absent",
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End,
                style = rowTextStyle
            )
            compareStr?.let { newStr ->
                val fWeight = if (newStr == "unchanged") FontWeight.Normal else FontWeight.Medium
                Text(
                    text = " -> ",
                    fontWeight = fWeight,
                    style = rowTextStyle
                )
                Text(
                    modifier = Modifier.padding(end = 8.dp).weight(1f),
                    text = newStr,
                    fontWeight = fWeight,
                    textAlign = TextAlign.End,
                    style = rowTextStyle
                )
            }
        }

        Text(
            modifier = Modifier.weight(420f),
            text = source,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
            style = rowTextStyle
        )
    }
}


// Row of data titles followed by filter chips that toggle display control options;
// chips whose key is in excludeChipList, or all chips when printing, are left out.
@Composable
fun DataTitleChipButtonsRow(titles: List<String>,
                            displayControl: DisplayControl,
                            onDisplayControlChange: (DisplayControl) -> Unit,
                            excludeChipList: List<String> = listOf("hideUnchanged")) {
    // titles must hold at least three entries: 0 for the label column, 1 for the value column and
    // 2 after the chips. Fewer entries throw an index error.
    Row(modifier = Modifier
        .fillMaxWidth()
        .padding(start = 16.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TitleLarge(
            modifier = Modifier.weight(350f),
            s = titles[0]
        )
        Row(modifier = Modifier.weight(250f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top) {
            TitleLarge(
                s = titles[1]
            )
        }
        Row(
            modifier = Modifier.weight(420f),
            horizontalArrangement = Arrangement.spacedBy(8.dp, alignment = Alignment.End),
            verticalAlignment = Alignment.CenterVertically) {
            // The default excludeChipList hides this chip, so callers must pass a list without
            // "hideUnchanged" to show it. Printing hides every chip.
            if (!excludeChipList.contains("hideUnchanged") && !displayControl.isPrint) {
                // The hide chips are selected when their flag is false: this one is selected while
                // showUnchanged is off, and only then shows its icon.
                FilterChip(
                    onClick = { toggleAllFlags(onDisplayControlChange, displayControl = displayControl) },
                    label = WidgetLambdas.hideUnchangedText,
                    selected = !displayControl.showUnchanged,
                    leadingIcon =
                        if (!displayControl.showUnchanged) {
                            WidgetLambdas.hideUnchangedIcon
                        } else {
                            null
                        },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                )
            }
            if (!excludeChipList.contains("hideNotPresent") && !displayControl.isPrint) {
                // Selected while showGreyed is off, that is while rows with no cell are hidden.
                FilterChip(
                    onClick = { toggleEnabledFlag(onDisplayControlChange, displayControl = displayControl) },
                    label = WidgetLambdas.hideNotPresentText,
                    selected = !displayControl.showGreyed,
                    leadingIcon =
                        if (!displayControl.showGreyed) {
                            WidgetLambdas.hideNotPresentIcon
                        } else {
                            null
                        },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                )
            }
            if (!excludeChipList.contains("path") && !displayControl.isPrint) {
                // The path and sheet chips are selected when their flag is on, the opposite of the
                // hide chips.
                FilterChip(
                    onClick = { toggleSelectedFlag(onDisplayControlChange, displayControl = displayControl) },
                    label = WidgetLambdas.pathText,
                    selected = displayControl.showFilePath,
                    leadingIcon =
                        if (displayControl.showFilePath) {
                            WidgetLambdas.showFilePathIcon
                        } else {
                            null
                        },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                )
            }
            if (!excludeChipList.contains("sheetName") && !displayControl.isPrint) {
                // This chip uses the secondary container colours, unlike the three chips before
                // it.
                FilterChip(
                    onClick = { toggleVisibleFlag(onDisplayControlChange, displayControl = displayControl) },
                    label = WidgetLambdas.nameText,
                    selected = displayControl.showSheetName,
                    leadingIcon =
                        if (displayControl.showSheetName) {
                            WidgetLambdas.showSheetNameIcon
                        } else {
                            null
                        },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onSecondaryContainer
                    )
                )
            }
            // The third title sits after the chips, at the right end of the source column.
            TitleLarge(
                s = titles[2]
            )
        }
    }
}

@Composable
private fun HeaderIconButton(icon: ImageVector, content: String, onClick: () -> Unit) {
    // content becomes the icon's content description, the text read out for the icon.
    IconButton(onClick = onClick) {
        Icon(
            imageVector = icon,
            contentDescription = content,
        )
    }
}

// Draws a thin line just inside the bottom edge of the drawing area.
private fun DrawScope.drawHorizontalLine(colour: ULong) {
    // The line sits at height minus half a pixel so it lies within the bottom edge. colour is a
    // packed Color value and the 0.5dp stroke is converted to pixels with the scope's density.
    drawLine(
        color = Color(colour),
        start = Offset(0f, size.height - 0.5f),
        end = Offset(size.width, size.height - 0.5f),
        strokeWidth = 0.5.dp.toPx()
    )
}

@Composable
internal fun dataTitleChipButtonsRow(
    sourceList: List<String>,
    km: DisplayControl,
    onChange: (DisplayControl) -> Unit,
    excludeList: List<String>
) {
    // Each chip flips one flag on a copy of km and hands that copy to onChange.
    Row(verticalAlignment = Alignment.CenterVertically) {
        when {
            sourceList.isEmpty() -> {
                // The first chip is labelled with the source name when there is exactly one
                // source, and "Sources" otherwise.
                FilterChip(selected = km.showFilePath, onClick = { onChange(km.copy(showFilePath = !km.showFilePath)) }, label = { Text("Sources") })
            }
            sourceList.size == 1 -> {
                FilterChip(selected = km.showFilePath, onClick = { onChange(km.copy(showFilePath = !km.showFilePath)) }, label = { Text(sourceList[0]) })
            }
            else -> {
                FilterChip(selected = km.showFilePath, onClick = { onChange(km.copy(showFilePath = !km.showFilePath)) }, label = { Text("Sources") })
            }
        }
        Spacer(Modifier.width(0.dp))
        // The Scope chip toggles showGreyed and can be clicked only when excludeList is empty.
        FilterChip(selected = km.showGreyed, onClick = { onChange(km.copy(showGreyed = !km.showGreyed)) }, enabled = excludeList.isEmpty(), label = { Text("Scope") })
        Spacer(Modifier.width(0.dp))
        FilterChip(selected = km.showUnchanged, onClick = { onChange(km.copy(showUnchanged = !km.showUnchanged)) }, label = { Text("Diffs") })
        Spacer(Modifier.width(0.dp))
        FilterChip(selected = km.showSheetName, onClick = { onChange(km.copy(showSheetName = !km.showSheetName)) }, label = { Text("Labels") })
    }
}

// A label cell: an outlined button when a section to navigate to is given, plain text otherwise.
private fun makeLabel(
    label: String,
    colour: Color,
    nav: NavSection?,
    onNavigate: ((NavSection) -> Unit)?
): @Composable () -> Unit =
    if (nav != null) {
        {
            // When onNavigate is null, the button is still drawn but a click does nothing. Only
            // the button form shortens long labels with an ellipsis.
            OutlinedButton(
                onClick = { onNavigate?.invoke(nav) },
                modifier = Modifier.fillMaxWidth(),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary)
            ) {
                Text(
                    text = label,
                    color = colour,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    } else {
        {
            Text(
                text = label,
                color = colour,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }

/**
 * Shows the detail's quarter and state on one line in the given colour.
 */
private fun niObsCell(detail: IEReturnDetail, colour: Color): @Composable () -> Unit = {
    Text(
        text = "Quarter ${detail.quarter} ${detail.state}",
        color = colour,
        style = MaterialTheme.typography.bodyLarge
    )
}

/**
 * Fulfilled obligations show their period over their status description. Open ones show their
 * period over the due date.
 */
private fun vatObsCell(obligation: VatObligations.VatObligation, colour: Color): @Composable () -> Unit =
    if (obligation.fulfilled) {
        {
            Text(
                text = "${obligation.period}\n${obligation.statusDescription}",
                color = colour,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    } else {
        {
            Text(
                text = "${obligation.period}\nOpen: due by ${obligation.dueBy}",
                color = colour,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }

// Draws a 1dp vertical line along the right edge of the scope.
internal fun drawRightEdge(color: Color, scope: DrawScope) {
    // The line runs along x equal to the width, so half of its 1dp stroke falls outside the
    // drawing area.
    scope.drawLine(
        color = color,
        start = Offset(scope.size.width, 0.0f),
        end = Offset(scope.size.width, scope.size.height),
        strokeWidth = with(scope) { 1.dp.toPx() }
    )
}

// Draws a 1dp horizontal line along the bottom edge of the scope.
internal fun drawBottomEdge(color: Color, scope: DrawScope) {
    // The line runs along y equal to the height, so half of its 1dp stroke falls below the drawing
    // area.
    scope.drawLine(
        color = color,
        start = Offset(0.0f, scope.size.height),
        end = Offset(scope.size.width, scope.size.height),
        strokeWidth = with(scope) { 1.dp.toPx() }
    )
}
