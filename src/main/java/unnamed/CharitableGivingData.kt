/*
 * Wraps the CharitableGiving schema struct and forwards data checks, validation and value adds to
 * it, so it can act as the CellDataSink filled by the comparison's loader.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

class CharitableGivingData(
    internal val dataStruct : DataStruct = SchemaDefinitions.requireStruct("CharitableGiving")
) : CellDataSink {

    fun getDataStruct() : DataStruct = dataStruct
    fun getValidationError() : String? = dataStruct.validityCheck()

    override fun hasData(): Boolean {
        return dataStruct.hasData()
    }

    fun getDataEntries(): Set<Map.Entry<ValueMap, DataValue?>> {
        return dataStruct.dataEntries
    }

    override fun tryAddDataValue(
        id: String,
        dataValue: DataValue
    ): PageResult = dataStruct.tryAddDataValue(id, dataValue)
}
