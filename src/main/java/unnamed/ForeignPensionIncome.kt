/*
 * Wraps a ForeignPensionIncome schema struct as a CellDataSink, passing data checks, validity
 * checks and value writes straight to that struct. The two nested wrappers do the same for the
 * elements of the struct's two list fields. The list properties build new wrappers from the struct
 * on every read, so entry checks reflect its current contents.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

class ForeignPensionIncome(
    val data: DataStruct = SchemaDefinitions.requireStruct("ForeignPensionIncome"),
) : CellDataSink {

    class ForeignPension(private val data: DataStruct = SchemaDefinitions.requireStruct("ForeignPension")) : CellDataSink {
        override fun hasData(): Boolean = data.hasData()
        override fun tryAddDataValue(key: String, value: DataValue): PageResult = data.tryAddDataValue(key, value)
    }

    class OverseasPensionContributions(private val data: DataStruct = SchemaDefinitions.requireStruct("OverseasPensionContributions")) : CellDataSink {
        override fun hasData(): Boolean = data.hasData()
        override fun tryAddDataValue(key: String, value: DataValue): PageResult = data.tryAddDataValue(key, value)
    }

    /**
     * Rebuilt from the struct each time it is read; no list is cached between reads.
     */
    val foreignPensions: List<ForeignPension>
        get() = data.getListDataStruct("foreignPensions").map { ForeignPension(it) }

    val overseasPensionContributions: List<OverseasPensionContributions>
        get() = data.getListDataStruct("overseasPensionContributions").map { OverseasPensionContributions(it) }

    /**
     * True if either list holds at least one element, even an element whose own hasData is false,
     * because the lists are mapped without filtering.
     */
    fun hasEntries(): Boolean =
        foreignPensions.isNotEmpty() || overseasPensionContributions.isNotEmpty()

    fun getValidityError(): String? = data.validityCheck()
    override fun hasData(): Boolean = data.hasData()
    fun getEntries(): Set<Map.Entry<ValueMap, DataValue?>> = data.dataEntries
    override fun tryAddDataValue(key: String, value: DataValue): PageResult = data.tryAddDataValue(key, value)
}
