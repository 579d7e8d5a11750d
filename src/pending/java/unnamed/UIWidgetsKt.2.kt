package unnamed

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcmtd.data.DataType
import uk.co.norviria.pcmtd.data.ValueMap

@Composable
fun SourceValueRows(
    prefix: String = "",
    entries: Collection<Map.Entry<ValueMap, DataCell>>,
    displayControl: DisplayControl
) {
    entries.forEach { e ->
        val vm = e.key
        when (vm.dataType) {
            DataType.STRUCT -> {
                val dc = (e.value as? StructValue)?.struct
                if (dc != null && dc.hasData()) {
                    // Integer division shrinks the gap with depth: prefix "" gives 16dp, "  "
                    // gives 8dp, "    " gives 4dp. coerceAtLeast(1) avoids dividing by zero at top
                    // level.
                    Spacer(modifier = Modifier.height((16 / prefix.length.coerceAtLeast(1)).dp))
                    sourceLabelRow(prefix, e, "", displayControl)
                    // Each nested struct level adds two spaces to the prefix, so indentation grows
                    // with depth.
                    SourceValueRows("  $prefix", dc.dataEntries, displayControl)
                }
            }
            DataType.LIST -> {
                val sList = (e.value as? ObjectListCell)?.value
                val iCell = sList?.firstOrNull()
                if (sList != null && iCell != null) {
                    // Only the first element's type decides how the whole list is rendered. An
                    // empty list renders nothing.
                    if (iCell.dataType == DataType.STRUCT) {
                        val listSize = sList.size
                        for (idx in 0 until listSize) {
                            // The 1-based index suffix is shown only when there are several
                            // elements.
                            val idxText = if (listSize > 1) " [${idx + 1}]" else ""
                            Spacer(modifier = Modifier.height(8.dp))
                            sourceLabelRow(prefix, e, idxText, displayControl)
                            // Elements of a struct list are shown with a fixed indent
                            SourceValueRows(
                                "  ",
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
                SourceValueRow(prefix, e, displayControl )
            }
        }
    }
}

@Composable
fun SourceValueRow(
    prefix: String = "",
    dse: Map.Entry<ValueMap, DataCell>?,
    displayControl: DisplayControl
) {
    if (displayControl.showAsGrey && !displayControl.showGreyed) return
    val label = prefix + (dse?.let { ValueMatcher.getDisplayLabel(it.key) } ?: "???Name")
    val rawValue = dse?.value?.toString() ?: ""
    var value = rawValue
    if (dse?.key?.dataType == DataType.DATE && rawValue.isNotEmpty()) {
        value = DateFormatter.formatDate(rawValue)
    }

    val sourceControl = if (dse?.value != null) {
        val path = if (displayControl.showFilePath && dse.value.path.isNotEmpty())
            "[${dse.value.path}]" else ""
        val sheetName = if (displayControl.showSheetName)
            // With no "!", the sheet part is empty and the cell part is the whole reference. For
            // example, "Sheet1!B3" gives "Sheet1!" then "B3".
            dse.value.cellReference.substringBefore("!", "")
                .let { if (it.isEmpty()) "" else "$it!" }
        else ""
        val cellRef = if (displayControl.showCellRef)
            dse.value.cellReference.substringAfter("!")
        else ""
        "$path$sheetName$cellRef" to displayControl
    } else {
        // A missing value is shown greyed as "Not Present" only when greyed rows are enabled.
        if (!displayControl.showGreyed) return
        "Not Present" to displayControl.copy(showAsGrey = true)
    }
    SourceValueRow(label, value, sourceControl.first, sourceControl.second)
}

@Composable
fun SourceComparisonRow(
    prefix: String = "",
    dse: Map.Entry<ValueMap, DataCell>?,
    newDse: Map.Entry<ValueMap, DataCell>?,
    displayControl: DisplayControl
) {
    // With comparison off, only dse is shown, as a single-value row.
    if (!displayControl.compareWithPrevious) {SourceValueRow(prefix,dse,displayControl); return }
    val label = prefix + (
            dse?.let { ValueMatcher.getDisplayLabel(it.key) }
                ?: newDse?.let { ValueMatcher.getDisplayLabel(it.key) }
                ?: "???Name"
            )
    // A missing entry or value becomes "absent", so two missing sides compare as equal.
    val value = dse?.value?.toString()?.let {
        if (dse.key.dataType == DataType.DATE && it.isNotEmpty()) DateFormatter.formatDate(it) else it
    } ?: "absent"
    val oldValue = newDse?.value?.toString()?.let {
        if (newDse.key.dataType == DataType.DATE && it.isNotEmpty()) DateFormatter.formatDate(it) else it
    } ?: "absent"
    // Equal values either show "unchanged" or suppress the whole row.
    val oldValueDisplay = if (oldValue == value) {if (displayControl.showUnchanged) "unchanged" else return} else oldValue
    // The source location comes from newDse when present, otherwise from dse. With neither, the
    // row is greyed.
    val displayEntry = newDse ?: dse
    val realKm = if (displayEntry == null) displayControl.copy(showAsGrey = true) else displayControl

    if (realKm.showAsGrey && !realKm.showGreyed) return
    val sourceControl = if (displayEntry != null) {
        val path = if (realKm.showFilePath && displayEntry.value.path.isNotEmpty())
            "[${displayEntry.value.path}]" else ""
        val sheetName = if (realKm.showSheetName)
            displayEntry.value.cellReference.substringBefore("!", "")
                .let { if (it.isEmpty()) "" else "$it!" }
        else ""
        val cellRef = if (realKm.showCellRef)
            displayEntry.value.cellReference.substringAfter("!")
        else ""
        "$path$sheetName$cellRef"
    } else {
        "Not Present"
    }
    sourceComparisonRow(label, value, oldValueDisplay, sourceControl, realKm)
}

@Composable
fun SourceComparisonRow(
    label: String,
    value: String,
    sourcePair: Pair<String,String>?,
    displayControl: DisplayControl
) {
    val realKm = if (sourcePair == null) displayControl.copy(showAsGrey = true) else displayControl
    if (realKm.showAsGrey && !realKm.showGreyed) return
    val sourceControl = if (sourcePair != null) {
        // A blank path is omitted, not only an empty one.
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
    sourceComparisonRow(label, value, null, sourceControl, realKm)
}
