/*
 * Wraps one foreign property entry, as built by Adjustments.propertyLevelDetails, and exposes its
 * income, expenses and additions sub-structs through nested wrapper classes. Each nested class
 * delegates hasData, writes and entry listing to its own DataStruct. The outer getters build a
 * fresh wrapper on each access and give null when the named value is not a StructValue.
 */
package unnamed

import uk.co.norviria.pcmtd.data.source.DataStruct

data class ForeignPropertyElement(
    val dataStruct: DataStruct = SchemaDefinitions.requireStruct("ForeignProperty")
) : CellDataSink {

    /**
     * An absent propertyId gives an empty string; otherwise the cell's toString form is returned.
     */
    val propertyId: String get() = dataStruct.getDataValue("propertyId")?.toString() ?: ""

    class Income(
        val dataStruct: DataStruct = SchemaDefinitions.requireStruct("foreignProperty.propertyLevelDetail.income")
    ): CellDataSink {
        /**
         * Null when getDoubleOrNull yields no double for rentAmount.
         */
        val rentAmount: Double? get() = dataStruct.getDoubleOrNull("rentAmount")

        override fun hasData(): Boolean {
            return dataStruct.hasData()
        }

        override fun tryAddDataValue(
            name: String,
            dc: DataCell
        ): PageResult {
            return dataStruct.tryAddDataValue(name, dc)
        }

        val dataEntries get() = dataStruct.dataEntries
    }

    class Expenses(
        val dataStruct: DataStruct = SchemaDefinitions.requireStruct("foreignProperty.propertyLevelDetail.expenses")
    ): CellDataSink {

        override fun hasData() = dataStruct.hasData()

        fun getDataValue(name: String): DataCell?{
            return dataStruct.getDataValue(name)
        }

        val consolidatedExpenses get() = dataStruct.getDoubleOrNull("consolidatedExpenses")

        /**
         * Adjustments.hasConsolidatedExpenses relies on this, so any non-null consolidatedExpenses
         * value, including 0.0, counts as present.
         */
        fun hasConsolidatedExpenses() = consolidatedExpenses != null

        fun getDataEntry(path: String) = dataStruct.getDataEntry(path)


        val dataEntries get() = dataStruct.dataEntries

        override fun tryAddDataValue(
            name: String,
            dc: DataCell
        ): PageResult {
            return dataStruct.tryAddDataValue(name, dc)
        }
    }

    /**
     * Exposes only hasData, writes and the raw dataEntries, with no typed field getters.
     */
    class Additions(
        val dataStruct: DataStruct = SchemaDefinitions.requireStruct("foreignProperty.propertyLevelDetail.additions")
    ) : CellDataSink {

        override fun hasData(): Boolean {
            return dataStruct.hasData()
        }

        override fun tryAddDataValue(
            name: String,
            dc: DataCell
        ): PageResult {
            return dataStruct.tryAddDataValue(name, dc)

        }
        val dataEntries get() = dataStruct.dataEntries
    }

    /**
     * Null when income is absent or not a StructValue; expenses and additions below follow the
     * same rule.
     */
    val income get() =             (dataStruct.getDataValue("income") as? StructValue)?.getStruct()?.
        let{ Income(it) }


    val expenses get() = (dataStruct.getDataValue("expenses") as? StructValue)?.getStruct()?.let{ Expenses(it) }
    val additions get() = (dataStruct.getDataValue("additions") as? StructValue)?.getStruct()?.let{ Additions(it)}

    override fun hasData(): Boolean = dataStruct.hasData()

    fun getDataValue(name: String): DataCell? = dataStruct.getDataValue(name)

    override fun tryAddDataValue(
        name: String,
        dc: DataCell
    ): PageResult {
        return dataStruct.tryAddDataValue(name, dc)
    }
}
