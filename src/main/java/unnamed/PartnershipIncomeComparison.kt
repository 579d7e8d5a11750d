/*
 * Compares a data-side and an hmrc-side PartnershipIncome result, grouping their partnerships by
 * UTR into Add, Delete, Update and Unchanged. buildSubmission assembles the data side from
 * repository values through a StructWriter, prunes empty lists and validates, with any failure
 * kept inside the Result. The grouping is computed once, at construction. deletedUtrs and
 * addedAndUpdated only read that stored map. The status flags take completeness from the data side
 * and validity from the hmrc side.
 */
package unnamed

class PartnershipIncomeComparison(
    private val dataResult: Result<PartnershipIncome>,
    private val hmrcResult: Result<PartnershipIncome>
): StatusFlags
{
    companion object {
        /**
         * mapCatching turns any exception thrown inside into a failed Result, including a write
         * error or a validation message, and a failed findData result passes through untouched.
         */
        fun buildSubmission(repository: DataRepository) = with (repository) {
            findData(ReturnSection.PARTNERSHIP_INCOME).mapCatching { data ->
                PartnershipIncome(). also { income ->
                    val writer = StructWriter(income.dataStruct)
                    data.forEach { (name, list) ->
                        val result = writer.writeValues(name, list)
                        // Stops at the first field that fails to write and rethrows its error,
                        // leaving the rest unwritten.
                        if (result is PageResult.AddFailure)
                            throw result.error
                    }
                    // Drops partnershipTrades from each partnership that has no trades, then drops
                    // partnerships itself when the list is empty.
                    income.partnerships.forEach { partnership ->
                        if (partnership.trades.isEmpty())
                            partnership.dataStruct.removeDataValue("partnershipTrades")
                    }
                    if (income.partnerships.isEmpty())
                        income.dataStruct.removeDataValue("partnerships")
                    // Runs after pruning, so the check sees the structure in its final submitted
                    // form.
                    income.validationError()?.let { error ->
                        throw IllegalArgumentException(error)
                    }
                }
            }
        }
    }

    val dataIncome: PartnershipIncome?
        get() = dataResult.getOrNull()

    val hmrcIncome: PartnershipIncome?
        get() = hmrcResult.getOrNull()

    val dataError: String?
        get() = dataResult.exceptionOrNull()?.message

    val hmrcError: String?
        get() = hmrcResult.exceptionOrNull()?.message

    // Gives true when neither side has entries. Otherwise it compares the two whole structures
    // while ignoring submittedOn, and a missing data side gives false.
    fun isDataMatching(): Boolean {
        return !hasAnyData() || dataIncome?.dataStruct?.isDataMatch(
            other = hmrcIncome?.dataStruct,
            ignoreKeys = listOf("submittedOn")
        ) ?: false
    }

    fun hasAnyData(): Boolean = dataIncome?.hasEntries() == true || hmrcIncome?.hasEntries() == true
    override val isComplete: Boolean get() = dataIncome?.hasEntries() == true
    override val isValid: Boolean get() = hmrcIncome?.hasEntries() == true

    override val isMatched: Boolean get() = isDataMatching()

    val deletedUtrs: List<String>
        get() = changesByType["Delete"]?.mapNotNull { it.second?.partnershipUtr } ?: listOf()

    val addedAndUpdated: List<PartnershipData>
        get() = ((changesByType["Add"] ?: listOf()) + (changesByType["Update"] ?: listOf())).mapNotNull { it.first }

    // Keys appear only for non-empty groups, so readers fall back to an empty list when a key is
    // absent.
    private val changesByType: Map<String, List<Pair<PartnershipData?, PartnershipData?>>> = buildChanges()

    // Worked example: data UTRs {A, B} and hmrc UTRs {B, C}. A becomes Add as (A, null) and C
    // becomes Delete as (null, C). B is compared and lands in Update or Unchanged as (dataB,
    // hmrcB).
    private fun buildChanges(): Map<String, List<Pair<PartnershipData?, PartnershipData?>>>
    {
        return mutableMapOf<String, List<Pair<PartnershipData?, PartnershipData?>>>().also { map ->

            // data is first
            val dataList = dataIncome?.partnerships ?: listOf()
            // hmrc is second
            val hmrcList = hmrcIncome?.partnerships ?: listOf()

            // anything in data and not in hmrc is added
            dataList.filter { d ->
                hmrcList.none { it.partnershipUtr == d.partnershipUtr }
            }.let { list ->
                if (list.isNotEmpty()) map += "Add" to list.map { it to null }
            }

            // anything in hmrc and not in data is deleted
            hmrcList.filter { h ->
                dataList.none { d -> d.partnershipUtr == h.partnershipUtr }
            }.let { list ->
                if (list.isNotEmpty()) map += "Delete" to list.map { null to it }
            }

            val deletedUtrs = map["Delete"]?.mapNotNull { it.second?.partnershipUtr }?.toSet() ?: setOf()

            // anything in hmrc and data, compare
            val updated = mutableListOf<Pair<PartnershipData?, PartnershipData?>>()
            val unchanged = mutableListOf<Pair<PartnershipData?, PartnershipData?>>()
            hmrcList.filter { it.partnershipUtr !in deletedUtrs }.forEach { hmrc ->
                dataList.find { it.partnershipUtr == hmrc.partnershipUtr }
                    ?.also { data ->
                        if (data.dataStruct.isDataMatch(hmrc.dataStruct))
                            unchanged += Pair(data, hmrc)
                        else
                            updated += Pair(data, hmrc)
                    }
                    ?: kotlin.run {
                        unchanged += null to hmrc
                    }
            }

            if (updated.isNotEmpty()) map += "Update" to updated
            if (unchanged.isNotEmpty()) map += "Unchanged" to unchanged

        }
    }

}
