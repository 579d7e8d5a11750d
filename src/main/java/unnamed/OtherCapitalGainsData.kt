/*
 * Wraps an "OtherCapitalGains" struct and exposes its lists and nested structs as typed wrapper
 * objects, each of which delegates data checks and cell writes to its own struct. The accessors
 * build new wrapper objects on every read instead of caching them. validationError runs the
 * struct's own check first, then each cryptoasset entry's gain/loss check, then each other-gain
 * entry's gain/loss and claim-code checks, and returns the first message it finds.
 */
package unnamed

import uk.co.norviria.pcmtd.data.source.DataStruct

class OtherCapitalGainsData(val data: DataStruct = SchemaDefinitions.requireStruct("OtherCapitalGains"))
    : CellDataSink {

    /**
     * Shared base for list entries: it provides string and nullable double lookups by key and
     * reads the claim or election codes list.
     */
    abstract class GainEntry(private val data: DataStruct): CellDataSink {

        val claimCodes get() = data.getListString("claimOrElectionCodes")

        override fun hasData() = data.hasData()

        fun getStringValue(key: String) = data.getStringValue(key)

        fun getDoubleValue(key: String) = data.getDoubleOrNull(key)

        override fun tryAddDataValue(key: String, value: DataCell) = data.tryAddDataValue(key, value)
    }

    class CryptoAssetEntry(data: DataStruct): GainEntry(data) {

        val amountOfNetGain get() = getDoubleValue("amountOfNetGain")

        val amountOfNetLoss get() = getDoubleValue("amountOfNetLoss")

        /**
         * The summary comes from validateNetGainAndLoss, and validationError treats any non-null
         * result as an error for this entry.
         */
        val gainLossSummary get() = validateNetGainAndLoss(amountOfNetGain, amountOfNetLoss)
    }

    class OtherGainEntry(data: DataStruct): GainEntry(data) {

        val assetType get() = getStringValue("assetType")

        val amountOfNetGain get() = getDoubleValue("amountOfNetGain")

        val amountOfNetLoss get() = getDoubleValue("amountOfNetLoss")

        val gainLossSummary get() = validateNetGainAndLoss(amountOfNetGain, amountOfNetLoss)

        val invalidCodesMessage: String? get() {
            // Asset types with no entry in rules are not checked, so no message is returned for
            // them.
            val assetTypeRulesCodes = rules[assetType] ?: return null

            // Keeps the codes that are not in this asset type's allowed list. For example, codes
            // [A, B] with allowed [A] leave [B], and the message names B.
            val invalidCodes = claimCodes.filter { !assetTypeRulesCodes.contains(it) }

            return if(invalidCodes.isEmpty()) null else
                "claim or election code(s) ${invalidCodes.joinToString()} not valid for asset type $assetType"
        }
    }

    class UnlistedShareEntry(data: DataStruct): GainEntry(data)

    /**
     * This wrapper and the nested wrappers that follow only delegate hasData and tryAddDataValue
     * to their struct.
     */
    class ExcludedIndexedSecurities(private val data: DataStruct): CellDataSink {


        override fun hasData(): Boolean {
            return data.hasData()
        }

        override fun tryAddDataValue(key: String, value: DataCell): PageResult {
            return data.tryAddDataValue(key, value)
        }

    }

    class QualifyingCompany(private val data: DataStruct): CellDataSink {

        override fun hasData(): Boolean {
            return data.hasData()
        }

        override fun tryAddDataValue(key: String, value: DataCell): PageResult {
            return data.tryAddDataValue(key, value)
        }

    }

    class Losses(private val data: DataStruct): CellDataSink {


        override fun hasData(): Boolean {
            return data.hasData()
        }

        override fun tryAddDataValue(key: String, value: DataCell): PageResult {
            return data.tryAddDataValue(key, value)
        }

    }

    class Adjustments(private val data: DataStruct): CellDataSink {


        override fun hasData(): Boolean {
            return data.hasData()
        }

        override fun tryAddDataValue(key: String, value: DataCell): PageResult {
            return data.tryAddDataValue(key, value)
        }

    }

    class LifetimeAllowance(private val data: DataStruct): CellDataSink {


        override fun hasData(): Boolean {
            return data.hasData()
        }

        override fun tryAddDataValue(key: String, value: DataCell): PageResult {
            return data.tryAddDataValue(key, value)
        }

    }

    val submittedOn get() = getStringValue("submittedOn")

    val cryptoAssets get() = data.getListDataStruct("cryptoassets").map { CryptoAssetEntry(it) }

    val otherGains get() = data.getListDataStruct("otherGains").map { OtherGainEntry(it) }

    val unlistedShares get() = data.getListDataStruct("unlistedShares").map { UnlistedShareEntry(it) }

    /**
     * This is null when the nested struct is absent, and hasAnyEntries then treats it as empty.
     */
    val excludedIndexedSecurities get() = data.getDataStructOrNull("gainExcludedIndexedSecurities")?.run { ExcludedIndexedSecurities(this) }

    val qualifyingCompany get() = data.getDataStructOrNull("qualifyingAssetHoldingCompany")?.run { QualifyingCompany(this) }

    val losses get() = data.getDataStructOrNull("losses")?.run { Losses(this) }

    val adjustments get() = data.getDataStructOrNull("adjustments")?.run { Adjustments(this) }

    val lifetimeAllowance get() = data.getDataStructOrNull("lifetimeAllowance")?.run { LifetimeAllowance(this) }

    /**
     * Lists count as present when they are non-empty, and nested structs only when their own
     * struct reports data. Top-level fields such as submittedOn are not considered.
     */
    fun hasAnyEntries() = cryptoAssets.isNotEmpty() ||
                otherGains.isNotEmpty() ||
                unlistedShares.isNotEmpty() ||
                excludedIndexedSecurities?.hasData() == true ||
                qualifyingCompany?.hasData() == true ||
                losses?.hasData() == true ||
                adjustments?.hasData() == true ||
                lifetimeAllowance?.hasData() == true


    /**
     * Stops at the first failure, so later entries are not checked once one of them fails.
     */
    val validationError: String? get() {
        val baseValidation = data.validityCheck()
        if(baseValidation != null) return baseValidation

        cryptoAssets.forEachIndexed { index, entry ->
            val summary = entry.gainLossSummary
            // Adding 1 to the index gives one-based numbering, so the first entry reads "entry 1".
            if (summary != null) return "Cryptoassets entry ${index + 1}: $summary"
        }

        otherGains.forEachIndexed { index, entry ->
            val summary = entry.gainLossSummary
            if (summary != null) return "Other gains entry ${index + 1}: $summary"

            // Claim codes are checked only after this entry's gain/loss summary has passed.
            val invalidMessage = entry.invalidCodesMessage
            if(invalidMessage != null) return "Other gains entry ${index + 1}: $invalidMessage"
        }

        return null
    }

    fun getStringValue(key: String) = data.getStringOrNull(key)

    override fun hasData() = data.hasData()

    val entries
        get() = data.dataEntries

    override fun tryAddDataValue(key: String, value: DataCell) = data.tryAddDataValue(key, value)
}
