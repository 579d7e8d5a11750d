/*
 * Abstract cell that records its source reference and path, while each subclass supplies its type,
 * numeric value, JSON form and copy.
 */
package unnamed

import kotlinx.serialization.json.JsonPrimitive
import uk.co.norviria.pcmtd.data.DataType

abstract class DataCell(
    val cellReference: String,
    val path: String,
) {
    abstract val dataType: DataType
    abstract fun toDouble(): Double
    abstract fun toJson(): JsonPrimitive
    abstract fun copy(): DataCell
}
