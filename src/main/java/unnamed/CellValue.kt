/*
 * Wraps a single typed value together with the cell reference and path it came from, and derives
 * its numeric, JSON, data-type and display forms from the value's runtime type. DateCell instances
 * are recognised before the value is inspected, so a date is always reported as DATE and
 * serialised as its own text. Equality and hashing look at the value alone.
 */
package unnamed

import kotlinx.serialization.json.JsonPrimitive
import uk.co.norviria.pcmtd.data.DataType
import uk.co.norviria.pcmtd.data.source.DataStruct

open class CellValue<out T>(
    val value: T,
    cellReference: String,
    path: String
) : DataValue(cellReference, path) {
    /**
     * Booleans, strings and all other non-Double values count as 0.0; they are not parsed.
     */
    override fun toDouble(): Double = if (value is Double) value else 0.0
    /**
     * DateCell is checked first so that its own toString is used even if it wraps a Double.
     */
    override fun toJson(): JsonPrimitive = when (this) {
        is DateCell -> JsonPrimitive(toString())
        else -> when (value) {
            is Double -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            else -> JsonPrimitive(toString())
        }
    }
    override val dataType: DataType
        get() = when (this) {
            is DateCell -> DataType.DATE
            else -> when (value) {
                is Double -> DataType.DOUBLE
                is Boolean -> DataType.BOOLEAN
                is DataStruct -> DataType.STRUCT
                is List<*> -> DataType.LIST
                is ReturnSection -> DataType.SECTION_HEADING
                else -> DataType.STRING
            }
        }

    /**
     * Doubles get grouping and two decimals, so 1234.5 becomes "1,234.50" in an English default
     * locale.
     */
    override fun toString(): String {
        return when (value) {
            is Double -> "%,.2f".format(value)
            else -> "$value"
        }
    }

    override fun copy(): DataValue {
        // The copy holds the same value object as this cell; StructValue overrides this to copy
        // its struct deeply.
        return CellValue(value, cellReference, path)
    }

    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        // cellReference and path are ignored, so cells from different locations with equal values
        // compare equal, which keeps this consistent with hashCode.
        other is CellValue<*> -> value == other.value
        else -> false
    }

    override fun hashCode(): Int = value?.hashCode() ?: 0
}
