/*
 * Cell whose value is a list of strings, with data type LIST_STRING.
 */
package unnamed

import kotlinx.serialization.json.JsonPrimitive
import uk.co.norviria.pcmtd.data.DataType

class StringListCell(
    value: List<String>,
    cellReference: String,
    path: String
) : CellValue<List<String>>(value, cellReference, path) {

    override val dataType: DataType get() = DataType.LIST_STRING
    /**
     * Always 0.0, whatever the list holds.
     */
    override fun toDouble(): Double = 0.0
    /**
     * Joins with bare commas, while toString uses comma-space, so [a, b] gives "a,b" here and "a,
     * b" there.
     */
    override fun toJson(): JsonPrimitive = JsonPrimitive(value.joinToString(","))

    override fun toString(): String = value.joinToString(", ")

    override fun copy(): DataCell =
        StringListCell(value.toList(), cellReference, path)
}
