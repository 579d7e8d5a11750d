/*
 * Wraps the schema struct for foreign property allowances and adjustments, plus the nested structs
 * for each property, its adjustments, its allowances and its structured building allowances. Reads
 * go through typed getters, and writes pass straight to the wrapped struct through
 * tryAddDataValue. Getters build new wrappers on every call around the sub-structs the parent
 * returns. matchesPeriod compares the top-level fields first, then pairs foreignProperty entries
 * by propertyId, so list order does not affect the result.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

/**
 * Foreign property allowances and adjustments, one entry per property
 * in the `foreignProperty` list.
 */
class PropertyAllowances(
    private val struct: DataStruct =
        SchemaDefinitions.requireStruct("FPropertyAllowAndAdjust")
) : SubmissionKeys {
    override fun getDataStruct(): DataStruct = struct

    /**
     * Returns null when the struct passes its validity check, and otherwise the message that check
     * reports.
     */
    fun getValidityError(): String? = getDataStruct().validityCheck()

    /** Submission timestamp, or null when absent. */
    fun getSubmittedOn(): String? = getStringOrNull("submittedOn")

    /** All foreign property entries. */
    fun getForeignProperties(): List<ForeignProperty> =
        getDataStruct().getListDataStruct("foreignProperty").map { ForeignProperty(it) }

    /**
     * A propertyId alone does not count as data: some entry needs adjustments or allowances with
     * content. An empty foreignProperty list gives false.
     */
    override fun hasData(): Boolean = getForeignProperties().any { fp ->
        fp.getAdjustments()?.hasData() == true || fp.getAllowances()?.hasData() == true
    }

    override fun matchesPeriod(other: SubmissionKeys): Boolean {
        if (other !is PropertyAllowances) return false
        // The struct comparison gets the match keys plus "foreignProperty"; the list is then
        // compared separately below, so entries in a different order still count as a match.
        if (!getDataStruct().isDataMatch(other.getDataStruct(), getMatchKeys() + "foreignProperty")) return false

        // Compare foreignProperty lists by propertyId, not position
        val lhsList = getForeignProperties()
        val rhsList = other.getForeignProperties()
        // Lists of unequal length fail here, before pairing. Without this check, a right-hand list
        // holding every left id plus extra entries would still pass.
        if (lhsList.size != rhsList.size) return false
        return lhsList.all { lhs ->
            val rhs = rhsList.firstOrNull { (it.getPropertyId()) == lhs.getPropertyId() }
            // An entry whose id the other list lacks fails the whole match. With duplicate ids,
            // each left entry is compared only with the first right entry of that id. Entries
            // without an id all share the id "", so they all pair with the first id-less right
            // entry. Example: left [A, B] and right [B, A] match when A matches A and B matches B.
            rhs != null && lhs.getStruct().isDataMatch(rhs.getStruct(), getMatchKeys())
        }
    }

    /**
     * Only forwards to the interface default; the same keys are reused for the per-property
     * comparison above.
     */
    override fun getMatchKeys(): List<String> = super.getMatchKeys()

    fun getStringOrNull(key: String): String? = struct.getStringOrNull(key)

    override fun tryAddDataValue(key: String, value: DataValue): PageResult = struct.tryAddDataValue(key, value)

    /**
     * Wraps one foreignProperty list element. The default schema struct applies only when it is
     * built on its own rather than from the parent list.
     */
    class ForeignProperty(
        private val struct: DataStruct =
            SchemaDefinitions.requireStruct("FPropertyAllowAndAdjust.foreignProperty")
    ) : CellDataSink {

        fun getStruct() = struct

        /** Property identifier; empty when absent. */
        fun getPropertyId(): String = struct.getDataValue("propertyId")?.toString() ?: ""

        /** Adjustments of this property, or null. */
        fun getAdjustments(): Adjustments? =
            (struct.getDataValue("adjustments") as? StructValue)?.getStruct()?.let { Adjustments(it) }

        /** Allowances of this property, or null. */
        fun getAllowances(): Allowances? =
            (struct.getDataValue("allowances") as? StructValue)?.getStruct()?.let { Allowances(it) }

        // False when allowances are absent, or when getDoubleOrNull gives null for
        // propertyIncomeAllowance.
        fun hasPropertyIncomeAllowance(): Boolean =
            getAllowances()?.getPropertyIncomeAllowance() != null

        override fun hasData(): Boolean = struct.hasData()

        override fun tryAddDataValue(key: String, value: DataValue): PageResult = struct.tryAddDataValue(key, value)

        class Adjustments(
            private val struct: DataStruct =
                SchemaDefinitions.requireStruct("FPropertyAllowAndAdjust.foreignProperty.adjustments")
        ) : CellDataSink {
            override fun hasData(): Boolean = struct.hasData()

            fun getEntries(): Set<Map.Entry<ValueMap, DataValue?>> = struct.dataEntries

            override fun tryAddDataValue(key: String, value: DataValue): PageResult = struct.tryAddDataValue(key, value)
        }

        class Allowances(
            private val struct: DataStruct =
                SchemaDefinitions.requireStruct("FPropertyAllowAndAdjust.foreignProperty.allowances")
        ) : CellDataSink {
            fun getStruct() = struct

            /** Property income allowance, or null when absent. */
            fun getPropertyIncomeAllowance(): Double? = struct.getDoubleOrNull("propertyIncomeAllowance")

            /** Structured building allowance entries. */
            fun getStructuredAllowances(): List<StructuredAllowance> =
                struct.getListDataStruct("structuredBuildingAllowance").map { StructuredAllowance(it) }

            override fun hasData(): Boolean = struct.hasData()

            fun getDataValue(key: String): DataValue? = struct.getDataValue(key)

            fun getDataEntry(key: String): Map.Entry<ValueMap, DataValue?>? = struct.getDataEntry(key)

            fun getDataEntries(): Set<Map.Entry<ValueMap, DataValue?>> = struct.dataEntries

            override fun tryAddDataValue(key: String, value: DataValue): PageResult = struct.tryAddDataValue(key, value)

            fun removeDataValue(key: String): Boolean = struct.removeDataValue(key)
        }

        class StructuredAllowance(
            private val struct: DataStruct =
                SchemaDefinitions.requireStruct("FPropertyAllowAndAdjust.foreignProperty.allowances.structuredBuildingAllowance")
        ) : CellDataSink {
            override fun hasData(): Boolean = struct.hasData()

            override fun tryAddDataValue(key: String, value: DataValue): PageResult = struct.tryAddDataValue(key, value)
        }
    }
}
