/*
 * Wraps a UKSavingsAccounts schema struct that holds a list of account sub-structs. Each
 * sub-struct is exposed as a UkSavingsAccountRecord for typed reads of the name and the interest
 * amounts. Values are written through the CellDataSink methods, and validate reports the first
 * structural or naming problem.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

class UkSavingsAccountsData(
    val data: DataStruct = SchemaDefinitions.requireStruct("UKSavingsAccounts")
): CellDataSink {
    fun getAccounts(): List<UkSavingsAccountRecord> {
        return data.getListDataStruct("UKSavingsAccounts").map {
            UkSavingsAccountRecord(it)
        }
    }

    /**
     * Returns the first problem found, or null if there is none. The checks run in this order: the
     * struct's own validity check, then a blank account name, then a name equivalent to another
     * account's.
     */
    fun validate(): String? {
        data.validityCheck()?.let {
            return it
        }

        // Names are collected once, so each account can be counted against the whole list.
        val names = getAccounts().map { it.getAccountName() }
        for (account in getAccounts()) {
            if (account.getAccountName().isBlank())
                return "Source data has an account with a blank name"

            // The count includes the account itself, so a value above one means some other
            // account's name is equivalent.
            if (names.count {
                    it.namesEquivalent(account.getAccountName())
                } > 1)
                return "Source data contains a duplicate account name `${account.getAccountName()}`"
        }
        return null
    }

    override fun hasData(): Boolean {
        return data.hasData()
    }

    override fun tryAddDataValue(key: String, value: DataCell): PageResult {
        return data.tryAddDataValue(key, value)
    }

    class UkSavingsAccountRecord(
        private val data: DataStruct = SchemaDefinitions.requireStruct("SavingsAccounts")
    ) : CellDataSink {
        fun getAccountName(): String {
            return getStringValue("accountName")
        }

        fun getTaxedUkInterest(): Double {
            return getDoubleValue("taxedUkInterest")
        }

        fun getUntaxedUkInterest(): Double {
            return getDoubleValue("untaxedUkInterest")
        }

        /**
         * Populate missing interest values with 0.
         */
        fun fillMissingInterest() {
            // Populate missing interest values with 0
            for (key in listOf("taxedUkInterest", "untaxedUkInterest")) {
                // Only absent values are filled, tagged with the source "default"; an existing
                // value, including an explicit zero, is left unchanged.
                if (data.getDataValue(key) == null) {
                    data.tryAddDataValue(key, NumericCell(0.0, "default", ""))
                }
            }
        }

        override fun hasData(): Boolean {
            return data.hasData()
        }

        fun getStringValue(key: String): String {
            return data.getStringValue(key)
        }

        fun getDoubleValue(key: String): Double {
            return data.getDoubleValue(key)
        }

        fun getDataEntries(): Set<Map.Entry<ValueMap, DataCell?>> {
            return data.dataEntries
        }

        override fun tryAddDataValue(key: String, value: DataCell): PageResult {
            return data.tryAddDataValue(key, value)
        }
    }
}
