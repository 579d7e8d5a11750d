/*
 * Renders a side-by-side comparison of two sets of source values, G and H, as indented rows.
 * SourceComparisonRows walks a flat list of ScrData entries and picks a label row or a value row
 * for each one. entryComparisonRows works on keyed entry collections instead. It merges the keys
 * of both sides and recurses into structs and lists of structs, adding two spaces of indent per
 * level. The displayControl settings decide whether H is compared at all and whether unchanged
 * parts are hidden.
 */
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
fun SourceComparisonRows(
    scrDataList: List<ScrData>,
    displayControl: DisplayControl
) {
    // Only entries that report nested data are rendered; the rest produce no row.
    val entries = scrDataList.filter { it.hasNestedData() }

    entries.forEach { scr ->
        // Two spaces of indent per nesting level
        val indent = " ".repeat(scr.nestLevel * 2)

        // Structs get a plain label and lists get a one-based index label. Any other type is shown
        // as an lhs/rhs value row.
        when (scr.dataType) {
            DataType.STRUCT -> {
                SourceLabelRow(indent, scr.entry, "", displayControl)
            }
            DataType.LIST -> {
                // The index appears only for lists of more than one item, so listIndex 0 of a
                // 3-item list is labelled " [1]".
                val lab = if (scr.listSize > 1) " [${scr.listIndex + 1}]" else ""
                SourceLabelRow(indent, scr.entry, lab, displayControl)
            }
            else -> {
                SourceComparisonRow(indent, scr.lhs, scr.rhs, displayControl)
            }
        }
    }
}

/**
 * Renders source comparison rows for a collection of entries, recursing into
 * struct values and lists of structs.
 */
@Composable
fun entryComparisonRows(
    indent: String = "",
    entriesG: Collection<Map.Entry<ValueMap, DataValue?>>,
    entriesH: Collection<Map.Entry<ValueMap, DataValue?>>?,
    displayControl: DisplayControl,
) {
    // Without comparison, only the G entries are shown and H is ignored.
    if (!displayControl.compareWithPrevious){
        SourceValueRows(
            indent,
            entriesG,
            displayControl
        )
        return
    }

    // An empty cell is a value the section does not hold: only the cells present are compared.
    @Suppress("UNCHECKED_CAST")
    fun present(entries: Collection<Map.Entry<ValueMap, DataValue?>>?) = entries?.filter { it.value != null } as List<Map.Entry<ValueMap, DataValue>>?
    val entriesG = present(entriesG)!!
    // H may be absent entirely and then stays null, so every lookup on it below is null-safe.
    val entriesH = present(entriesH)

    // Merge keys from both maps
    val allKeys = (entriesG.map { it.key } + entriesH?.map { it.key }.orEmpty()).toSet()

    // Keys from both sides are matched by short name rather than by equality, so a key present
    // only in H still gets a row.
    allKeys.forEach { key ->
        val valueG = entriesG.find { ValueMatcher.matchesByShortName(it.key, key) }
        val valueH = entriesH?.find { ValueMatcher.matchesByShortName(it.key, key) }

        // The label uses the G entry when both exist.
        val value = valueG ?: valueH ?: return@forEach

        when(key.dataType) {
            DataType.STRUCT -> {

                val structG = (valueG?.value as? StructValue)?.struct
                val structH = (valueH?.value as? StructValue)?.struct

                // pass empty maps if one is null, so differences get highlighted
                if (structG?.hasData() == true || structH?.hasData() == true) {

                    // A struct is hidden only when both sides agree on hasData and match. A null
                    // structG counts as matching here, because a null result is not false.
                    if (!displayControl.showUnchanged
                        && structG?.hasData == structH?.hasData
                        && structG?.isDataMatch(structH) != false) return@forEach

                    // The spacer shrinks as the nesting deepens. Top level (indent "" coerced to
                    // 1) gives 16dp, "  " gives 8dp and "    " gives 4dp.
                    Spacer(modifier = Modifier.height((16 / indent.length.coerceAtLeast(1)).dp))
                    SourceLabelRow(indent, value, "", displayControl)
                    entryComparisonRows(
                        indent = "  $indent",
                        entriesG = structG?.dataEntries.orEmpty(),
                        entriesH = structH?.dataEntries.orEmpty(),
                        displayControl = displayControl
                    )
                }
            }
            DataType.LIST -> {

                val listG = valueG?.value as? ObjectListCell
                val listH = valueH?.value as? ObjectListCell

                // An empty list, or no ObjectListCell on either side, renders nothing; element type is
                // taken from the G list's first item when present.
                val firstItem = (listG ?: listH)?.value?.firstOrNull() ?: return@forEach

                if (firstItem.dataType == DataType.STRUCT) {
                    // Rows run to the longer list. With 3 items in G and 1 in H, H items 2 and 3
                    // fall back to empty structs.
                    val count = maxOf(listG?.value?.size ?: 0, listH?.value?.size ?: 0)

                    repeat(count) { index ->
                        val itemG = listG?.value?.getOrNull(index) as? StructValue
                        // missing counterpart: compare against an empty struct of the same shape
                        val itemH = listH?.value?.getOrNull(index) as? StructValue
                            ?: itemG?.let { StructValue(it.struct.createEmpty(), it.cellReference, it.path) }

                        // The same hiding rule applies per element, skipping only that index.
                        if (!displayControl.showUnchanged
                            && itemG?.getStruct()?.hasData == itemH?.getStruct()?.hasData
                            && itemG?.getStruct()?.isDataMatch(itemH?.struct) != false) return@repeat

                        val lab = if (count > 1) " [${index + 1}]" else ""

                        Spacer(modifier = Modifier.height(8.dp))

                        SourceLabelRow(indent, value, lab, displayControl)

                        entryComparisonRows(
                            indent = "  $indent",
                            entriesG = itemG?.struct?.dataEntries.orEmpty(),
                            entriesH = itemH?.struct?.dataEntries.orEmpty(),
                            displayControl = displayControl
                        )
                    }
                } else {
                    Text("TBD non struct list element!!!")
                }
            }
            else -> {
                // Leaf values are compared directly, and either side may be null when the key
                // exists on only one side.
                SourceComparisonRow(indent, valueG, valueH, displayControl)
            }
        }
    }
}
