/*
 * Wraps the FPBS adjustments struct. Completion comes from its zeroAdjustments flag, and each
 * propertyLevelDetail entry becomes a ForeignPropertyElement; every member reads or writes the
 * struct directly, with nothing cached.
 */
package unnamed

import uk.co.norviria.pcmtd.data.source.DataStruct

class Adjustments(
    val dataStruct: DataStruct = SchemaDefinitions.requireStruct("FPBSAdjustments")
) : Completable{

    /**
     * Only a BooleanCell holding true counts as complete; an absent value or another cell type
     * gives false.
     */
    override val isComplete: Boolean get() {
        return (dataStruct.getDataValue("zeroAdjustments") as? BooleanCell)?.value ?: false
    }

    val propertyLevelDetails: List<ForeignPropertyElement> get() =
        dataStruct.getListDataStruct("propertyLevelDetail").map {
            ForeignPropertyElement(it)
        }

    /**
     * An empty list, or elements with no expenses struct, give false.
     */
    fun hasConsolidatedExpenses() =
        propertyLevelDetails.any { e ->
            e.expenses?.hasConsolidatedExpenses() ?: false
        }

    override fun hasData(): Boolean {
        return dataStruct.hasData()
    }

    fun getDataEntry(path: String) = dataStruct.getDataEntry(path)

    override fun tryAddDataValue(name: String, dc: DataCell): PageResult {
        return dataStruct.tryAddDataValue(name,dc)
    }

}
