/*
 * Holds a DataStruct as a cell value. Its numeric value is the sum of its fields' numeric values,
 * with null fields counted as 0, and copy duplicates the struct deeply.
 */
package unnamed

import uk.co.norviria.pcmtd.data.source.DataStruct

class StructValue(
    value: DataStruct,
    cellReference: String,
    path: String
) : CellValue<DataStruct>(value, cellReference, path) {
    fun getStruct(): DataStruct = value
    override fun toDouble(): Double = value.msgData.dataFields.values.sumOf { it?.toDouble() ?: 0.0 }
    override fun toString(): String = value.toString()
    override fun copy(): StructValue {
        return StructValue(value.deepCopy(), cellReference, path)
    }
}

/** The struct held by this cell, read as a property. */
val StructValue.struct: DataStruct get() = value
