/*
 * Wraps a struct built from the "MarriageAllowance" schema and forwards data checks, validation
 * and cell writes to it, so that it can act as a CellDataSink.
 */
package unnamed

import uk.co.norviria.pcmtd.data.source.DataStruct

class MarriageAllowanceData(val data: DataStruct =
                            SchemaDefinitions.requireStruct("MarriageAllowance")) : CellDataSink {

    fun getValidationError() = data.validityCheck()


    override fun hasData() = data.hasData()

    val entries
        get() = data.dataEntries

    override fun tryAddDataValue(key: String, value: DataCell) = data.tryAddDataValue(key, value)
}
