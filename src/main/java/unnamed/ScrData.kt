/*
 * Holds one row of a nested comparison: a label, the entry from each side (either may be null),
 * its depth and, for list rows, the item index and size.
 */
package unnamed

import uk.co.norviria.pcmtd.data.DataType
import uk.co.norviria.pcmtd.data.ValueMap
import unnamed.ValueMatcher.matchesNameOrAlias

data class ScrData(
    val label: String,
    val lhs: Map.Entry<ValueMap, DataCell>?,
    val rhs: Map.Entry<ValueMap, DataCell>?,
    val nestLevel: Int,
    val listIndex: Int = 0,
    val listSize: Int = 0
) {
    val entry = lhs ?: rhs
    val dataType = entry?.key?.let { it.dataType }
    /**
     * Structs and lists count only when non-empty; any other known type is true, and a row with no
     * entry is false.
     */
    fun hasNestedData(): Boolean {
        return when (entry?.key?.dataType) {
            DataType.STRUCT -> (entry?.value as? StructValue)?.struct?.dataEntries?.isNotEmpty() ?: false
            DataType.LIST -> (entry?.value as? ObjectListCell)?.value?.isNotEmpty() ?: false
            null -> false
            // All other data types
            else -> true
        }
    }

    fun findEntryByName(name: String): Map.Entry<ValueMap, DataCell>? {
        return when {
            // A name resolves only when the row is unchanged or one-sided; a match on one side
            // while the other side differs gives null.
            this.lhs != null && matchesNameOrAlias(this.lhs.key, name) -> {
                if (this.rhs != null && this.lhs != this.rhs) null
                else this.lhs
            }

            this.rhs != null && matchesNameOrAlias(this.rhs.key, name) -> {
                if (this.lhs != null && this.lhs != this.rhs) null
                else this.rhs
            }

            else -> null
        }
    }

    override fun toString(): String {
        return "SCRData(label='$label', ${lhs?.value} => ${rhs?.value})"
    }
}
