/*
 * Wraps the "UKDividendsIncome" schema struct and reads its two dividend amounts; every DataSink
 * call delegates to that struct.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

class UkDividendsIncome(
    val data: DataStruct =
        SchemaDefinitions.requireStruct("UKDividendsIncome"),
) : DataSink {
    fun getUkDividends() = getDoubleValue("ukDividends")
    fun getOtherUkDividends() = getDoubleValue("otherUkDividends")

    /**
     * A missing amount counts as zero, so this is true when both are absent or 0.0.
     */
    fun hasNoDividends(): Boolean = (getUkDividends() ?: 0.0) == 0.0 && (getOtherUkDividends() ?: 0.0) == 0.0

    override fun validityCheck(): String? = data.validityCheck()

    override fun hasData(): Boolean = data.hasData()

    override fun getDoubleValue(key: String): Double? = data.getDoubleOrNull(key)

    override fun getDataEntries(): Set<Map.Entry<ValueMap, DataValue?>> = data.dataEntries

    override fun tryAddDataValue(key: String, value: DataValue) = data.tryAddDataValue(key, value)
}
