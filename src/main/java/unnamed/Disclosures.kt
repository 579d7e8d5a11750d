/*
 * Wraps a disclosures data structure so callers can read the submission date and an optional Class
 * 2 NICs section, write cells into it and validate it. Reads and writes go straight to the
 * underlying structure. Nothing is cached, so each property read queries the structure again.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

class Disclosures(
        val dataStruct: DataStruct = SchemaDefinitions.requireStruct("Disclosures")
): CellDataSink {
    val submittedOn: String?
        get() = findString("submittedOn")

    /**
     * Yields null both when the nested structure is missing and when it exists but holds no data,
     * so callers see an empty section the same as an absent one. Each read builds a new wrapper
     * over the same nested structure.
     */
    val class2Nics: Class2Nics?
        get() = dataStruct.getDataStructOrNull("class2Nics")?.let { if (it.hasData()) it else null }?.let(::Class2Nics)

    fun validate(): String? {
        dataStruct.validityCheck()?.let { return it }
        return null
    }

    override fun hasData(): Boolean = dataStruct.hasData()

    fun findString(key: String): String? = dataStruct.getStringOrNull(key)

    val dataEntries: Set<Map.Entry<ValueMap, DataCell?>>
        get() = dataStruct.dataEntries

    override fun tryAddDataValue(key: String, value: DataCell): PageResult = dataStruct.tryAddDataValue(key, value)

    class Class2Nics(private val dataStruct: DataStruct): CellDataSink {
        val class2VoluntaryContributions: Boolean?
            get() = findBoolean("class2VoluntaryContributions")

        override fun hasData(): Boolean = dataStruct.hasData()

        fun findBoolean(key: String): Boolean? = dataStruct.getBooleanOrNull(key)

        override fun tryAddDataValue(key: String, value: DataCell): PageResult = dataStruct.tryAddDataValue(key, value)
    }
}
