/*
 * Presents a schema-defined "SEBSAdjustments" data struct as typed income, expenses and additions
 * views, and passes reads, writes and removals straight to that struct. Each nested property reads
 * its key again on every access and wraps any StructValue it finds in a new view, or returns null.
 * Completion depends only on the "zeroAdjustments" flag, and hasData reflects the whole struct.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

class SebsAdjustments(
    val dataStruct: DataStruct = SchemaDefinitions.requireStruct("SEBSAdjustments"),
) : Completable {

    /**
     * The key is taken from the property name, so renaming the property changes which key is read;
     * a missing key or a non-struct value gives null.
     */
    val income: SebsIncome?
        get() = (dataStruct.getDataValue(SebsAdjustments::income.name) as? StructValue)?.struct?.let(::SebsIncome)


    val expenses: SebsExpenses?
        get() = (dataStruct.getDataValue(SebsAdjustments::expenses.name) as? StructValue)?.struct?.let(::SebsExpenses)

    val additions: SebsAdditions?
        get() = (dataStruct.getDataValue(SebsAdjustments::additions.name) as? StructValue)?.struct?.let(::SebsAdditions)

    /**
     * True only when an expenses struct exists and its consolidatedExpenses reads as a non-null
     * Double, so an expenses struct without that field gives false.
     */
    val hasConsolidatedExpenses: Boolean
        get() = expenses?.consolidatedExpenses != null

    /**
     * Complete only when "zeroAdjustments" is a BooleanCell holding true; a missing cell, a cell
     * of another type, or false all give false, whatever other data is present.
     */
    override val isComplete: Boolean get() =
        (dataStruct.getDataValue("zeroAdjustments") as? BooleanCell)?.value == true

    override fun hasData(): Boolean = dataStruct.hasData()

    fun getDataValue(propKey: String): DataCell? = dataStruct.getDataValue(propKey)

    fun getDataEntries(): Set<Map.Entry<ValueMap, DataCell?>> = dataStruct.dataEntries

    /**
     * Writes land in the top-level struct under propertyName; the nested views below write to
     * their own sub-structs.
     */
    override fun tryAddDataValue(propertyName: String, cell: DataCell): PageResult = dataStruct.tryAddDataValue(propertyName, cell)

    fun removeDataValue(propKey: String): Boolean = dataStruct.removeDataValue(propKey)

    class SebsIncome(
        private val dataStruct: DataStruct = SchemaDefinitions.requireStruct("SEBSAdjustments.income"),
    ) : CellDataSink {

        override fun hasData(): Boolean = dataStruct.hasData()

        fun getDataEntries(): Set<Map.Entry<ValueMap, DataCell?>> = dataStruct.dataEntries

        override fun tryAddDataValue(propertyName: String, cell: DataCell): PageResult =
            dataStruct.tryAddDataValue(propertyName, cell)
    }

    class SebsExpenses(
        val dataStruct: DataStruct = SchemaDefinitions.requireStruct("SEBSAdjustments.expenses"),
    ) : CellDataSink {

        /**
         * Reads the key "consolidatedExpenses" as a Double and yields null when it is absent or
         * cannot be read as one.
         */
        val consolidatedExpenses: Double?
            get() = dataStruct.getDoubleOrNull(SebsExpenses::consolidatedExpenses.name)

        override fun hasData(): Boolean = dataStruct.hasData()

        fun getDataEntries(): Set<Map.Entry<ValueMap, DataCell?>> = dataStruct.dataEntries

        override fun tryAddDataValue(propertyName: String, cell: DataCell): PageResult =
            dataStruct.tryAddDataValue(propertyName, cell)
    }

    class SebsAdditions(
        private val dataStruct: DataStruct = SchemaDefinitions.requireStruct("SEBSAdjustments.additions"),
    ) : CellDataSink {

        override fun hasData(): Boolean = dataStruct.hasData()

        fun getDataEntries(): Set<Map.Entry<ValueMap, DataCell?>> = dataStruct.dataEntries

        override fun tryAddDataValue(propertyName: String, cell: DataCell): PageResult =
            dataStruct.tryAddDataValue(propertyName, cell)
    }
}
