/*
 * Wraps the struct built from the OtherSavings schema and exposes its submission time, a list of
 * foreign interest entries and an optional securities struct as typed views. The nested classes
 * are CellDataSinks that forward to their own struct. Getters re-read data on each access.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

class OtherSavings : CellDataSink {

    val data: DataStruct

    constructor() : this(SchemaDefinitions.requireStruct("OtherSavings"))
    constructor(data: DataStruct) {
        this.data = data
    }

    val submittedOn: String? get() = getString("submittedOn")

    /**
     * Every element of the list becomes a view, so an empty or missing list gives an empty result.
     */
    val foreignInterests get() = data.getListDataStruct("ForeignInterest").map { ForeignInterest(it) }

    /**
     * This is null when the value is missing or is not a StructValue.
     */
    val securities get() = (data.getDataValue("securities") as? StructValue)?.struct?.let{Securities(it)}

    fun getValidityError() : String? {
        return data.validityCheck()
    }

    override fun hasData(): Boolean = data.hasData()

    /**
     * Returns null for an absent key, unlike ForeignInterest.getStringValue, which returns a
     * non-null String.
     */
    fun getString(key: String) = data.getStringOrNull(key)
    override fun tryAddDataValue(key: String, value: DataCell): PageResult = data.tryAddDataValue(key, value)

    /**
     * By default each instance gets a fresh struct from the foreignInterest schema.
     */
    class ForeignInterest(val data: DataStruct = SchemaDefinitions.requireStruct("foreignInterest")) : CellDataSink {

        val countryCode: String get() = getStringValue("countryCode")

        // The name comes from AgentPaths using countryCode, so it depends on that value being
        // present.
        val countryName get() = AgentPaths.getCountryName(countryCode)

        fun getStringValue(key: String) = data.getStringValue(key)

        val entries: Set<Map.Entry<ValueMap, DataCell?>> get() = data.dataEntries

        override fun hasData(): Boolean = data.hasData()
        override fun tryAddDataValue(key: String, value: DataCell): PageResult = data.tryAddDataValue(key, value)
    }

    class Securities(val data: DataStruct = SchemaDefinitions.requireStruct("securities")) : CellDataSink {

        val entries: Set<Map.Entry<ValueMap, DataCell?>> get() = data.dataEntries

        override fun hasData(): Boolean = data.hasData()
        override fun tryAddDataValue(key: String, value: DataCell): PageResult = data.tryAddDataValue(key, value)
    }
}
