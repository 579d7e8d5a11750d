/*
 * Wraps a DataStruct of UK property adjustments and exposes its nested struct cells as typed
 * views. Each accessor looks up a key and keeps the cell only if it is a StructValue with a
 * non-null value, then wraps that value in UkPbsAdjustments, Income or Expenses. Each view sends
 * hasData, entry reads and tryAddDataValue writes to the struct it was built from. Completion is
 * read from a boolean cell rather than derived from the other data.
 */
package unnamed

import androidx.compose.runtime.internal.StabilityInferred
import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

@StabilityInferred(parameters = 0)
class UkPbsAdjustments(
    private val data: DataStruct = SchemaDefinitions.requireStruct("UKPBSAdjustments")
) : Completable {
    fun getData(): DataStruct {
        return data
    }
    
    @StabilityInferred(parameters = 0)
    class Income(
        private val data: DataStruct = SchemaDefinitions.requireStruct("ukProperty.income")
    ) : CellDataSink {

        override fun hasData(): Boolean {
            return data.hasData()
        }

        fun getDataEntries(): Set<Map.Entry<ValueMap, DataCell?>> {
            return data.dataEntries
        }

        override fun tryAddDataValue(key: String, value: DataCell): PageResult {
            return data.tryAddDataValue(key, value)
        }
    }

    @StabilityInferred(parameters = 0)
    class Expenses(
        private val data: DataStruct = SchemaDefinitions.requireStruct("ukProperty.expenses")
    ) : CellDataSink {

        fun getData(): DataStruct {
            return data
        }

        fun getConsolidatedExpenses(): Double? {
            return data.getDoubleOrNull("consolidatedExpenses")
        }

        override fun hasData(): Boolean {
            return data.hasData()
        }

        fun getDataEntries(): Set<Map.Entry<ValueMap, DataCell?>> {
            return data.dataEntries
        }

        override fun tryAddDataValue(key: String, value: DataCell): PageResult {
            return data.tryAddDataValue(key, value)
        }
    }

    // Falls back to this object when there is no nested "ukProperty" struct
    fun getUkProperty(): UkPbsAdjustments {
        // A "ukProperty" cell that is not a StructValue, or that holds a null value, also falls
        // back to this object.
        return (getData().getDataValue("ukProperty") as? StructValue)?.value?.let{
                // The nested struct becomes a new UkPbsAdjustments, so its "income" and "expenses"
                // keys are then read at that level.
                data -> UkPbsAdjustments(data)
        } ?: this
    }

    /**
     * True only when "zeroAdjustments" is a BooleanCell holding true; a missing cell, another cell
     * type or a null value all give false.
     */
    override val isComplete: Boolean get() {
        return (getData().getDataValue("zeroAdjustments") as? BooleanCell)?.value ?: false
    }

    fun getIncome(): Income? {
        // Returns null when "income" is absent, is not a StructValue or has no value.
        return (getData().getDataValue("income") as? StructValue)?.value?.let {
            data -> Income(data)
        }
    }

    fun getExpenses(): Expenses? {
        // Same rule as getIncome: null unless "expenses" is a StructValue with a value.
        return (getData().getDataValue("expenses") as? StructValue)?.value?.let {
            data -> Expenses(data)
        }
    }

    fun hasConsolidatedExpenses(): Boolean {
        // A missing expenses struct gives false instead of throwing, as does a
        // "consolidatedExpenses" that reads as null.
        return getExpenses()?.getConsolidatedExpenses() != null;
    }

    override fun hasData(): Boolean {
        return data.hasData()
    }

    fun getDataValue(key: String): DataCell? {
        return data.getDataValue(key)
    }

    fun getDataEntries(): Set<Map.Entry<ValueMap, DataCell?>> {
        return data.dataEntries
    }

    override fun tryAddDataValue(key: String, value: DataCell): PageResult {
        return data.tryAddDataValue(key, value)
    }
}
