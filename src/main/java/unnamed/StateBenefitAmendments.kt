/*
 * Wraps state benefit amendments, each naming a benefit type and a start date plus optional
 * overrides. Validation runs the structure's own check first. It then rejects the first amendment
 * whose type is not name-equivalent to any known benefit type, and lists the valid types in
 * readable form. matchesBenefit pairs an amendment with an existing benefit by the same name rule
 * plus the start date.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.finalreturn.StateBenefit
import uk.co.norviria.pcmtd.data.finalreturn.StateBenefitsDataModel
import uk.co.norviria.pcmtd.data.source.DataStruct

class StateBenefitAmendments(
    val dataStruct: DataStruct = SchemaDefinitions.requireStruct("StateBenefitAmendments")
) : CellDataSink {

    /**
     * True whenever the structure holds no data. It is always the opposite of hasData.
     */
    val isAbsent: Boolean
        get() = !dataStruct.hasData()

    val amendments: List<StateBenefitAmendment>
        get() = dataStruct.getListDataStruct("stateBenefitAmendments").map(::StateBenefitAmendment)

    /** Reports the first amendment whose benefit type matches none of the known benefit types */
    fun validate(): String? {
        dataStruct.validityCheck()?.let { return it }
        // The type is compared with ValueMatcher.namesEquivalent rather than plain equality, so a
        // name only has to be equivalent under that rule to be accepted.
        val badType = amendments.firstOrNull { amendment ->
            StateBenefitsDataModel.benefitTypes.none { ValueMatcher.namesEquivalent(it, amendment.benefitType) }
        }

        if (badType != null) {
            // The message has a blank line between the bad value and the comma-separated list of
            // valid types.
            return "Unrecognised state benefit type: '${badType.benefitType}' present in data source\n\n" +
                    "Valid types are: ${StateBenefitsDataModel.benefitTypes.map(AgentPaths::humanizeName).joinToString(", ")}"
        }

        return null
    }

    override fun hasData(): Boolean = dataStruct.hasData()

    override fun tryAddDataValue(key: String, value: DataCell): PageResult = dataStruct.tryAddDataValue(key, value)

    /**
     * The default schema structure applies only when one is built directly. Amendments read from
     * the list wrap the list's own element structures.
     */
    class StateBenefitAmendment(
        private val dataStruct: DataStruct = SchemaDefinitions.requireStruct("stateBenefitAmendment")
    ): CellDataSink {

        val benefitType: String
            get() = requireString("benefitType")

        val startDate: String
            get() = requireString("startDate")

        val amendStartDate: String?
            get() = findString("amendStartDate")

        val endDate: String?
            get() = findString("endDate")

        val amount: Double?
            get() = findDouble("amount")

        val taxPaid: Double?
            get() = findDouble("taxPaid")

        val ignore: Boolean?
            get() = findBoolean("ignore")

        // The benefit type is compared loosely, but the start date must match as an exact string.
        // An amendment for the right benefit whose date is written in another format therefore
        // matches nothing.
        fun matchesBenefit(benefit: StateBenefit): Boolean {
            return ValueMatcher.namesEquivalent(benefitType, benefit.benefitType)
                    && startDate == benefit.startDate
        }

        override fun hasData(): Boolean = dataStruct.hasData()

        fun findString(key: String): String? = dataStruct.getStringOrNull(key)

        fun requireString(key: String): String = dataStruct.getStringValue(key)

        fun findDouble(key: String): Double? = dataStruct.getDoubleOrNull(key)

        fun findBoolean(key: String): Boolean? = dataStruct.getBooleanOrNull(key)

        fun findDataEntry(key: String): Map.Entry<ValueMap, DataCell?>? = dataStruct.getDataEntry(key)

        override fun tryAddDataValue(key: String, value: DataCell): PageResult = dataStruct.tryAddDataValue(key, value)
    }
}
