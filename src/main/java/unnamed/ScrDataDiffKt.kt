/*
 * Builds a flat, ordered diff of two sets of keyed entries as ScrData rows for a nested
 * comparison. diffSets pairs entries by short name in order and passes each pair or unmatched
 * entry to diffEntries. For struct fields and struct list items, diffEntries recurses into
 * diffSets one level deeper. Entries holding a null value are dropped before matching.
 */
package unnamed

import uk.co.norviria.pcmtd.data.DataType
import uk.co.norviria.pcmtd.data.ValueMap
import unnamed.ValueMatcher.matchesByShortName
import unnamed.ValueMatcher.getDisplayLabel

fun diffSets(
    prevEntries: Set<Map.Entry<ValueMap, DataCell?>>?,
    nextEntries: Set<Map.Entry<ValueMap, DataCell?>>?,
    nestLevel: Int
): List<ScrData> {
    var left: List<Map.Entry<ValueMap, DataCell>>
    var rightRemaining: List<Map.Entry<ValueMap, DataCell>>

    // With no previous set, the next entries go on the left with nothing to match, so each becomes
    // a row with rhs null.
    if (prevEntries == null) {
        left = nextEntries?.present() ?: listOf()
        rightRemaining = listOf()
    } else {
        left = prevEntries.present()
        rightRemaining = nextEntries?.present() ?: listOf()
    }

    val results = mutableListOf<ScrData>()
    for (entryL in left) {
        // Matching is greedy and in order: only the first right match counts, and paired right
        // entries are removed, so each right entry pairs at most once.
        val i = rightRemaining.indexOfFirst { entryR ->
            matchesByShortName(entryR.key, entryL.key)
        }
        when {
            i == 0 -> {
                results += diffEntries(entryL, rightRemaining[0], nestLevel)
                rightRemaining = rightRemaining.drop(1)
            }

            i < 0 -> {
                results += diffEntries(entryL, null, nestLevel)
            }

            else -> {
                // Right entries skipped before the match come out first as right-only rows; e.g.
                // left [a], right [x, y, a] yields x, y, then a paired.
                for (j in 0 until i) {
                    results += diffEntries(null, rightRemaining[j], nestLevel)
                }
                results += diffEntries(entryL, rightRemaining[i], nestLevel)
                rightRemaining = rightRemaining.drop(i + 1)
            }
        }
    }

    // Right entries that were never matched trail as right-only rows.
    for (entry in rightRemaining) {
        results += diffEntries(null, entry, nestLevel)
    }
    return results
}

fun diffEntries(
    lhs: Map.Entry<ValueMap, DataCell>?,
    rhs: Map.Entry<ValueMap, DataCell>?,
    nestLevel: Int
): List<ScrData> {
    // Two null sides produce no rows.
    val dataType = lhs?.key?.dataType ?: rhs?.key?.dataType ?: return emptyList()

    when (dataType) {
        DataType.STRUCT -> {
            val valL = (lhs?.value as? StructValue)?.struct?.dataEntries
            val valR = (rhs?.value as? StructValue)?.struct?.dataEntries
            val key = lhs ?: rhs ?: return listOf()
            val label = getDisplayLabel(key.key)
            val nestedDiffs = diffSets(valL, valR, nestLevel + 1)
            return listOf(ScrData(label, lhs, rhs, nestLevel)) + nestedDiffs
        }

        DataType.LIST -> {
            val valL = (lhs?.value as? ObjectListCell)?.value
            val valR = (rhs?.value as? ObjectListCell)?.value
            val key = lhs ?: rhs ?: return listOf()
            val label = getDisplayLabel(key.key)
            // Walk to the longer side's length; getOrNull gives null past the shorter end, so
            // sizes 2 and 3 give a right-only third position.
            val listSize = maxOf(valL?.size ?: 0, valR?.size ?: 0)
            val rootItem = ScrData(label, lhs, rhs, nestLevel, listSize = listSize)
            val nestedDiffs = mutableListOf<ScrData>()
            for (i in 0 until listSize) {
                val itemL = valL?.getOrNull(i)
                val itemR = valR?.getOrNull(i)
                val listItemData: Pair<ScrData, List<ScrData>>? = when {
                    // Only positions where either side is a struct add rows: the list row copied
                    // with its index, then that item's field diffs.
                    itemL?.dataType == DataType.STRUCT || itemR?.dataType == DataType.STRUCT -> {
                        val structL = (itemL as? StructValue)?.struct
                        val structR = (itemR as? StructValue)?.struct
                        val childDiffs = diffSets(
                            structL?.dataEntries,
                            structR?.dataEntries,
                            nestLevel + 1
                        )
                        rootItem.copy(listIndex = i) to childDiffs
                    }

                    else -> null
                }
                if (listItemData != null) {
                    val (rootListItem, childDiffs) = listItemData
                    nestedDiffs += rootListItem
                    nestedDiffs += childDiffs
                }
            }
            // The list's own rootItem is never added, only its indexed copies.
            return nestedDiffs
        }
        // else handles the remaining data types

        else -> {
            val key = lhs ?: rhs ?: return listOf()
            val label = getDisplayLabel(key.key)
            return listOf(ScrData(label, lhs, rhs, nestLevel))
        }
    }
}

/** The entries that hold a value: a field left empty is no entry to compare. */
@Suppress("UNCHECKED_CAST")
private fun Set<Map.Entry<ValueMap, DataCell?>>.present() = filter { it.value != null } as List<Map.Entry<ValueMap, DataCell>>
