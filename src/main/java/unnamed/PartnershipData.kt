/*
 * PartnershipData wraps a DataStruct for the Partnership schema and gives typed read access,
 * validation and write forwarding on top of it. Each nested class wraps one sub-struct and passes
 * hasData and tryAddDataValue straight through to it. Every property here is a getter, so each
 * read goes back to the underlying struct and builds new wrapper objects; nothing is cached.
 * Writes go through tryAddDataValue, and validate and hasContent read back whatever the struct
 * holds at the time they are called.
 */
package unnamed

import java.util.Locale
import uk.co.norviria.pcmtd.data.source.DataStruct

/**
 * The default argument is evaluated on each construction that omits it, by calling
 * SchemaDefinitions.requireStruct with the name Partnership.
 */
class PartnershipData(
    val dataStruct : DataStruct = SchemaDefinitions.requireStruct("Partnership")
): CellDataSink {
    /**
     * Read afresh from the struct on every access; getStringValue gives a non-null String.
     */
    val partnershipUtr get() = getString("partnershipUtr")

    /**
     * Views one element of the partnershipTrades list; tryAddDataValue writes into that element's
     * struct, not the partnership's own struct.
     */
    class PartnershipTrade(private val dataStruct: DataStruct): CellDataSink {
        val tradeDescription get() = getString("tradeDescription")
        override fun hasData(): Boolean {
            return dataStruct.hasData()
        }

        fun getString(name: String): String = dataStruct.getStringValue(name)

        override fun tryAddDataValue(key: String, value: DataValue): PageResult {
            return dataStruct.tryAddDataValue(key, value)
        }
    }
    /**
     * Builds a new list of new wrappers on every read, so read it once into a local when it is
     * used more than once, as validate does.
     */
    val trades get() =
        dataStruct
            .getListDataStruct("partnershipTrades").map{ PartnershipTrade(it) }

    /**
     * This class and the section classes below it follow the same pattern: a thin wrapper whose
     * two methods delegate to the wrapped sub-struct.
     */
    class NationalInsuranceContributions(private val dataStruct: DataStruct): CellDataSink {
        override fun hasData(): Boolean {
            return dataStruct.hasData()
        }

        override fun tryAddDataValue(key: String, value: DataValue): PageResult {
            return dataStruct.tryAddDataValue(key, value)
        }
    }

    /**
     * Null when getDataStructOrNull finds no such sub-struct; the other section properties below
     * behave the same way with their own keys.
     */
    val nationalInsuranceContributions get() =
        dataStruct.getDataStructOrNull("nationalInsuranceContributions")?.let{ NationalInsuranceContributions(it) }

    class UntaxedSavingsIncome(private val dataStruct: DataStruct): CellDataSink {
        override fun hasData(): Boolean {
            return dataStruct.hasData()
        }

        override fun tryAddDataValue(key: String, value: DataValue): PageResult {
            return dataStruct.tryAddDataValue(key, value)
        }
    }

    val untaxedSavingsIncome get() =
        dataStruct.getDataStructOrNull("untaxedSavingsIncome")?.let { UntaxedSavingsIncome(it) }

    class UkPropertyIncome(private val dataStruct: DataStruct): CellDataSink {
        override fun hasData(): Boolean {
            return dataStruct.hasData()
        }

        override fun tryAddDataValue(key: String, value: DataValue): PageResult {
            return dataStruct.tryAddDataValue(key, value)
        }
    }

    val ukPropertyIncome get() =
        dataStruct.getDataStructOrNull("ukPropertyIncome")?.let { UkPropertyIncome(it) }

    class OtherUntaxedUkIncome(private val dataStruct: DataStruct): CellDataSink {
        override fun hasData(): Boolean {
            return dataStruct.hasData()
        }

        override fun tryAddDataValue(key: String, value: DataValue): PageResult {
            return dataStruct.tryAddDataValue(key, value)
        }
    }

    val otherUntaxedUkIncome get() =
        dataStruct.getDataStructOrNull("otherUntaxedUkIncome")?.let { OtherUntaxedUkIncome(it) }

    class OffshoreFundsIncome(private val dataStruct: DataStruct): CellDataSink {
        override fun hasData(): Boolean {
            return dataStruct.hasData()
        }

        override fun tryAddDataValue(key: String, value: DataValue): PageResult {
            return dataStruct.tryAddDataValue(key, value)
        }
    }
    val offshoreFundsIncome get() =
        dataStruct.getDataStructOrNull("offshoreFundsIncome")?.let{ OffshoreFundsIncome(it) }

    class OtherUntaxedForeignIncome(private val dataStruct: DataStruct): CellDataSink {
        override fun hasData(): Boolean {
            return dataStruct.hasData()
        }

        override fun tryAddDataValue(key: String, value: DataValue): PageResult {
            return dataStruct.tryAddDataValue(key, value)
        }
    }
    val otherUntaxedForeignIncome get() =
        dataStruct.getDataStructOrNull("otherUntaxedForeignIncome")?.let{ OtherUntaxedForeignIncome(it) }

    class TotalUntaxedIncomeExcludingSavings(private val dataStruct: DataStruct): CellDataSink {
        override fun hasData(): Boolean {
            return dataStruct.hasData()
        }

        override fun tryAddDataValue(key: String, value: DataValue): PageResult {
            return dataStruct.tryAddDataValue(key, value)
        }
    }
    val totalUntaxedIncomeExcludingSavings get() =
        dataStruct.getDataStructOrNull("totalUntaxedIncomeExcludingSavings")?.let{ TotalUntaxedIncomeExcludingSavings(it) }

    class TaxedIncomeAndDividends(private val dataStruct: DataStruct): CellDataSink {
        override fun hasData(): Boolean {
            return dataStruct.hasData()
        }

        override fun tryAddDataValue(key: String, value: DataValue): PageResult {
            return dataStruct.tryAddDataValue(key, value)
        }
    }
    val taxedIncomeAndDividendIncome get() =
        dataStruct.getDataStructOrNull("taxedIncomeAndDividendIncome")?.let{ TaxedIncomeAndDividends(it) }

    class TotalTaxedAndUntaxedIncome(private val dataStruct: DataStruct): CellDataSink {
        override fun hasData(): Boolean {
            return dataStruct.hasData()
        }

        override fun tryAddDataValue(key: String, value: DataValue): PageResult {
            return dataStruct.tryAddDataValue(key, value)
        }
    }
    val totalTaxedAndUntaxedIncome get() =
        dataStruct.getDataStructOrNull("totalTaxedAndUntaxedIncome")?.let{ TotalTaxedAndUntaxedIncome(it) }

    class TaxPaidAndDeductions(private val dataStruct: DataStruct): CellDataSink {
        override fun hasData(): Boolean {
            return dataStruct.hasData()
        }

        override fun tryAddDataValue(key: String, value: DataValue): PageResult {
            return dataStruct.tryAddDataValue(key, value)
        }
    }
    val taxPaidAndDeductions get() =
        dataStruct.getDataStructOrNull("taxPaidAndDeductions")?.let{ TaxPaidAndDeductions(it) }

    // Returns an error message, or null if the data is valid
    fun validate(): String? {
        // The struct's own validity check runs first; if it reports a message, that message is
        // returned and no later check runs.
        dataStruct.validityCheck()?.let { return it }
        // An absent name passes, but a name that is present and blank fails.
        getOptionalString("partnershipName")?.let {
            if (it.isBlank())
                return "partnership name must not be empty or contain only whitespace"
        }
        // Taken once so the loop and its indexes refer to a single list, since each read of trades
        // builds a new one.
        val trades = this.trades
        val usedNames = mutableSetOf<String>()
        for ((index,trade) in trades.withIndex()){
            // Trimmed before both checks, so "  Farm " and "Farm" count as the same name, and a
            // description of only spaces becomes empty.
            val name = trade.tradeDescription.trim()
            // Check non-empty trade name
            if (name.isEmpty()) {
                // The index is shifted by one so the first entry is reported as entry 1.
                return "Partnership trades entry ${index + 1}: trade description must not be empty or contain only whitespace"
            }
            // Check unique trade name, ignoring case
            val usedName = name
                .lowercase(Locale.ROOT)
            // add returns false when the folded name is already in the set; the message shows the
            // later entry's trimmed name in its original case.
            if (!usedNames.add(usedName)) {
                return "Partnership trades entry ${index + 1}: trade description '$name' is not unique"
            }
        }
        // All checks passed
        return null
    }

    /**
     * This only asks the wrapped struct. hasContent instead looks at the trades and the
     * sub-sections.
     */
    override fun hasData(): Boolean {
        return dataStruct.hasData();
    }

    /**
     * The PageResult from the struct is returned unchanged to the caller.
     */
    override fun tryAddDataValue(key: String, value: DataValue): PageResult {
        // All forwarded
        return dataStruct.tryAddDataValue(key, value)
    }

    /**
     * Returns null where the struct has no value. validate relies on this so that a missing
     * partnership name is accepted.
     */
    fun getOptionalString(name: String): String? = dataStruct.getStringOrNull(name)
    fun getString(name: String): String = dataStruct.getStringValue(name)

    // True if there are trades or any sub component has data
    fun hasContent(): Boolean {
        // Short-circuits at the first true term. A missing section yields null, and null compared
        // with true is false. Any trade entry counts, even an empty one. Top-level fields such as
        // partnershipUtr are not considered here.
        return trades.isNotEmpty() ||
            nationalInsuranceContributions?.hasData() == true ||
            untaxedSavingsIncome?.hasData() == true ||
            ukPropertyIncome?.hasData() == true ||
            otherUntaxedUkIncome?.hasData() == true ||
            offshoreFundsIncome?.hasData() == true ||
            otherUntaxedForeignIncome?.hasData() == true ||
            totalUntaxedIncomeExcludingSavings?.hasData() == true ||
            taxedIncomeAndDividendIncome?.hasData() == true ||
            totalTaxedAndUntaxedIncome?.hasData() == true ||
            taxPaidAndDeductions?.hasData() == true
    }
}
