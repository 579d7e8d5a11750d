/*
 * Wraps the PensionReliefs schema struct as a data sink, forwarding writes and the has-data check
 * to it and exposing its entries and a validity check.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

class PensionReliefsSection(
    val dataStruct: DataStruct = SchemaDefinitions.requireStruct("PensionReliefs"),
) : CellDataSink {

    fun isDataPresent() = hasData()

    val validationError: String?
        get() {
            // An empty section is never reported as invalid.
            if (!isDataPresent()) return null
            return dataStruct.validityCheck()
        }

    override fun hasData(): Boolean = dataStruct.hasData()

    val entries: Set<Map.Entry<ValueMap, DataCell?>>
        get() = dataStruct.dataEntries

    override fun tryAddDataValue(path: String, value: DataCell) = dataStruct.tryAddDataValue(path, value)
}
