/*
 * Wraps a HighIncomeChildBenefit schema struct as a CellDataSink with no nested sections, passing
 * validity, data and write calls directly to the struct and exposing its raw entries.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

class HighIncomeChildBenefit(
    val data: DataStruct = SchemaDefinitions.requireStruct("HighIncomeChildBenefit"),
) : CellDataSink {

    fun getValidityError(): String? = data.validityCheck()
    override fun hasData(): Boolean = data.hasData()
    fun getEntries(): Set<Map.Entry<ValueMap, DataValue?>> = data.dataEntries
    override fun tryAddDataValue(key: String, value: DataValue): PageResult = data.tryAddDataValue(key, value)
}
