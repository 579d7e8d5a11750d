/*
 * Wraps one schema-backed struct for the other-income section and exposes its parts as typed
 * read-only views. Single sections are fetched as sub-structs and wrapped only when they hold
 * data, while repeated sections are fetched as lists of sub-structs and wrapped element by
 * element. Each nested wrapper holds its sub-struct and forwards hasData and tryAddDataValue to
 * it. hasAnyIncome combines all seven section views, and the validity, entry and write accessors
 * delegate straight to the struct.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

/**
 * The default struct comes from the schema registered under "OtherIncome"; passing a struct in
 * skips that lookup.
 */
class OtherIncome(
    internal val dataStruct: DataStruct =
        SchemaDefinitions.requireStruct(
            "OtherIncome"
        )
) : CellDataSink {

    /**
     * Returns the same struct as the internal property, so callers outside the module can reach
     * it.
     */
    fun getDataStruct(): DataStruct {
        return dataStruct
    }

    val submittedOn: String?
        get() = getString("submittedOn")

    /**
     * Each read builds new wrappers from the current list, and elements are not filtered by
     * hasData, so an element with no data still makes this list non-empty.
     */
    val postCessationReceipts: List<PostCessationReceipt>
        get() {
            return dataStruct.getListDataStruct("postCessationReceipts")
                .map(::PostCessationReceipt)
        }
    /**
     * The property name differs from the stored key "allOtherIncomeReceivedWhilstAbroad", so a
     * rename must keep the key string unchanged.
     */
    val allOtherIncomeAbroad: List<AllOtherIncomeAbroad>
        get() {
            return dataStruct.getListDataStruct("allOtherIncomeReceivedWhilstAbroad")
                .map(::AllOtherIncomeAbroad)
        }

    /**
     * takeIf turns a present but empty sub-struct into null, so callers and hasAnyIncome treat an
     * empty section the same as a missing one.
     */
    val overseasIncomeAndGains: OverseasIncomeAndGains?
        get() {
            return dataStruct.getDataStructOrNull("overseasIncomeAndGains")
                ?.takeIf { it.hasData() }
                ?.let(::OverseasIncomeAndGains)
        }

    class OverseasIncomeAndGains(
        private val dataStruct: DataStruct
    ) : CellDataSink {

        override fun hasData(): Boolean = dataStruct.hasData()

        override fun tryAddDataValue(key: String, value: DataCell): PageResult =
            dataStruct.tryAddDataValue(key, value)
    }
    /**
     * Reads the key "chargeableForeignBenefitsAndGifts", not one matching the property name.
     */
    val chargeableForeignBenefits: ChargeableForeignBenefits?
        get() {
            return dataStruct.getDataStructOrNull("chargeableForeignBenefitsAndGifts")
                ?.takeIf { it.hasData() }
                ?.let(::ChargeableForeignBenefits)
        }

    class ChargeableForeignBenefits(
        private val dataStruct: DataStruct
    ) : CellDataSink {

        override fun hasData(): Boolean = dataStruct.hasData()

        override fun tryAddDataValue(key: String, value: DataCell): PageResult =
            dataStruct.tryAddDataValue(key, value)
    }
    class OmittedForeignIncome(
        private val dataStruct: DataStruct
    ) : CellDataSink {

        override fun hasData(): Boolean = dataStruct.hasData()

        override fun tryAddDataValue(key: String, value: DataCell): PageResult =
            dataStruct.tryAddDataValue(key, value)
    }
    class AllOtherIncomeAbroad constructor (
        private val dataStruct: DataStruct
    ) : CellDataSink {

        override fun hasData(): Boolean = dataStruct.hasData()

        override fun tryAddDataValue(key: String, value: DataCell): PageResult =
            dataStruct.tryAddDataValue(key, value)

    }
    class PostCessationReceipt(
        private val dataStruct: DataStruct
    ) : CellDataSink {

        override fun hasData(): Boolean = dataStruct.hasData()

        override fun tryAddDataValue(key: String, value: DataCell): PageResult =
            dataStruct.tryAddDataValue(key, value)
    }

    /**
     * Same null-on-empty rule as the other single sections, built on each read.
     */
    val omittedForeignIncome: OmittedForeignIncome?
        get() {
            return dataStruct.getDataStructOrNull("omittedForeignIncome")
                ?.takeIf { it.hasData() }
                ?.let(::OmittedForeignIncome)
        }

    val benefitFromPreOwnedAssets: List<BenefitFromPreOwnedAssets>
        get() {
            return dataStruct.getListDataStruct("benefitFromPreOwnedAssets")
                .map(::BenefitFromPreOwnedAssets)
        }

    class BenefitFromPreOwnedAssets(
        private val dataStruct: DataStruct
    ) : CellDataSink {

        override fun hasData(): Boolean = dataStruct.hasData()

        override fun tryAddDataValue(key: String, value: DataCell): PageResult =
            dataStruct.tryAddDataValue(key, value)
    }

    val additionalIncome: AdditionalIncome?
        get() {
            return dataStruct.getDataStructOrNull("additionalIncome")
                ?.takeIf { it.hasData() }
                ?.let(::AdditionalIncome)
        }

    class AdditionalIncome(
        private val dataStruct: DataStruct
    ) : CellDataSink {

        override fun hasData(): Boolean = dataStruct.hasData()

        override fun tryAddDataValue(key: String, value: DataCell): PageResult =
            dataStruct.tryAddDataValue(key, value)
    }

    /**
     * Stops at the first section found; submittedOn is not checked, so a struct holding only a
     * submission date gives false here. Example: postCessationReceipts with one empty element
     * gives true, because list sections are checked by size only.
     */
    fun hasAnyIncome(): Boolean {
        return postCessationReceipts.isNotEmpty()
            || allOtherIncomeAbroad.isNotEmpty()
            || overseasIncomeAndGains != null
            || chargeableForeignBenefits != null
            || omittedForeignIncome != null
            || benefitFromPreOwnedAssets.isNotEmpty()
            || additionalIncome != null
    }

    /**
     * Delegates to the struct's own check, with no section-level checks added here.
     */
    fun getValidityError(): String? {
        return dataStruct.validityCheck()
    }

    override fun hasData(): Boolean {
        return dataStruct.hasData()
    }

    fun getString(key: String): String? = dataStruct.getStringOrNull(key)

    fun getDataEntries(): Set<Map.Entry<ValueMap, DataCell?>> {
        return dataStruct.dataEntries
    }

    /**
     * Top-level writes go to the struct directly rather than through the nested wrappers.
     */
    override fun tryAddDataValue(key: String, value: DataCell): PageResult {
        return dataStruct.tryAddDataValue(key, value)
    }
}
