/*
 * Compares the local CIS deduction entries with HMRC's, matching them on employerRef, and sorts
 * them into Add, Delete, Update and Unchanged buckets. The buckets are computed once while the
 * object is built, and the getters only project them into entry lists, entry-and-id pairs or
 * entry-and-period pairs. Complete means local deductions exist, valid means HMRC ones exist, and
 * matched means no Add, Update or Delete bucket was produced. fromResult loads one side from the
 * repository through a StructWriter and validation, and returns any failure as a Result.
 */
package unnamed

import unnamed.CisDeductions.CisDeductionEntry
import unnamed.CisDeductions.CisPeriod

class CisDeductionsComparison(
    dataCisDeductionsRes: Result<CisDeductions>,
    hmrcCisDeductionsRes: Result<CisDeductions>
) : StatusFlags {

    private val dataResult = dataCisDeductionsRes
    private val hmrcResult = hmrcCisDeductionsRes

    /**
     * Declared after dataResult and hmrcResult because computeChanges reads them; placed above
     * them, it would run before they are set.
     */
    private val changes = computeChanges()

    fun getDataResult() : CisDeductions? = dataResult.getOrNull()
    fun getHmrcResult() : CisDeductions? = hmrcResult.getOrNull()

    fun getDataError() : String? = dataResult.exceptionOrNull()?.message
    fun getHmrcError() : String? = hmrcResult.exceptionOrNull()?.message

    fun hasOnlyEditKeys() : Boolean {
        // all is true on an empty map, so two sides with no entries, or with only an Unchanged
        // bucket, count as matched.
        return changes.keys.all {
            key   -> (key != "Add")
                && (key != "Update")
                && (key != "Delete")
        }
    }

    fun hasAnyData() : Boolean {
        return  (getDataResult()?.hasCisDeductions() == true)
                || (getHmrcResult()?.hasCisDeductions() == true)
    }

    override val isComplete: Boolean get() = getDataResult()?.hasCisDeductions() == true
    override val isValid: Boolean get() = getHmrcResult()?.hasCisDeductions() == true
    override val isMatched: Boolean get() = hasOnlyEditKeys()

    fun getAdded() : List<CisDeductionEntry> {
        return changes["Add"]?.mapNotNull {
            ( item1, _ ) -> item1
        }?: emptyList()
    }

    fun getUpdated() : List<Pair<CisDeductionEntry, String>> {
        // Each Update pair carries the local entry and the HMRC entry's firstSubmissionId, and
        // pairs missing either are dropped.
        return changes["Update"]?.mapNotNull {
            ( item1, item2 ) ->
                val id = item2?.firstSubmissionId
                if (item2 != null && id != null && item1 != null) {
                    Pair(item1, id)
                } else {
                    null
                }
        }?: emptyList()
    }

    /**
     * Returns the HMRC entry of each Unchanged pair with its periods, reduced to one period per
     * date range when the entry has a firstSubmissionId.
     */
    fun getUnchanged() : List<Pair<CisDeductionEntry, List<CisPeriod>>> {
        return changes["Unchanged"]?.mapNotNull {
            ( _, item2 ) ->
                if (item2 != null) {
                    val id = item2.firstSubmissionId
                    if (id == null) {
                        Pair(item2, item2.periods)
                    }
                    else {
                        // one period per date range, contractor periods taking precedence over customer ones
                        Pair(item2, item2.periods
                            .filter {
                                p -> p.source == "contractor" || p.source == "customer"
                            }
                            .sortedWith(StringKeyComparator())
                            .associateBy { period -> period.dateRange }
                            .values
                            .sortedWith(LongKeyComparator())
                            .toList())
                    }
                } else {
                    null
                }
        }?: emptyList()
    }

    fun getDeleted() : List<CisDeductionEntry> {
        return changes["Delete"]?.mapNotNull {
            ( _, item2 ) -> item2
        }?: emptyList()
    }

    private fun computeChanges() : Map<String, List<Pair<CisDeductionEntry?, CisDeductionEntry?>>> {
        // 1: add items in data only Add
        // 2: delete items in HMRC only Delete
        // 3: same contractor ref check data
        // if mismatch : Update
        // else Unchanged

        val dataEntries = getDataResult()?.cisDeductions ?: emptyList()
        val hmrcEntries = getHmrcResult()?.cisDeductions ?: emptyList()

        val results = mutableMapOf<String, List<Pair<CisDeductionEntry?, CisDeductionEntry?>>>()

        // Data entries whose employerRef is absent from HMRC become Add pairs with a null HMRC
        // side.
        val newItems = dataEntries
            .filter {
                entry -> hmrcEntries.find {
                    subEntry -> subEntry.employerRef == entry.employerRef
                } == null
            }
            .map { entry -> Pair<CisDeductionEntry?, CisDeductionEntry?>(entry, null) }
        if (newItems.isNotEmpty()) {
            results["Add"] = newItems
        }

        // Only HMRC entries with a firstSubmissionId are deleted; HMRC-only entries without one
        // fall through to Unchanged with a null local side.
        val missingItems = hmrcEntries
            .filter {
                entry -> (entry.firstSubmissionId != null) &&
                        (dataEntries.find {
                            subEntry -> subEntry.employerRef == entry.employerRef
                        } == null)
            }
            .map { entry -> Pair<CisDeductionEntry?, CisDeductionEntry?>(null, entry) }
        if (missingItems.isNotEmpty()) {
            results["Delete"] = missingItems
        }

        // Removes the Delete entries by submission id so they are not classified a second time
        // below.
        val hmrcEntries1 = hmrcEntries.filter {
            entry -> (missingItems.find { item ->
                item.second?.firstSubmissionId == entry.firstSubmissionId
            } == null)
        }

        val updatedItems = mutableListOf<Pair<CisDeductionEntry?, CisDeductionEntry?>>()
        val unchangedItems = mutableListOf<Pair<CisDeductionEntry?, CisDeductionEntry?>>()

        for (hmrcEntry in hmrcEntries1) {
            // Only the first local entry with the same employerRef is compared.
            val dataEntry = dataEntries.find { entry -> entry.employerRef == hmrcEntry.employerRef }
            if (hmrcEntry.firstSubmissionId == null) {
                unchangedItems.add(Pair(dataEntry, hmrcEntry))
            } else if (dataEntry?.dataStruct?.isDataMatch(hmrcEntry.dataStruct, requiredFields) != false) {
                unchangedItems.add(Pair(dataEntry, hmrcEntry))
            } else {
                updatedItems.add(Pair(dataEntry, hmrcEntry))
            }
        }

        if (updatedItems.isNotEmpty()) {
            results["Update"] = updatedItems
        }
        if (unchangedItems.isNotEmpty()) {
            results["Unchanged"] = unchangedItems
        }

        return results

    }

    class StringKeyComparator : Comparator<CisPeriod> {
        override fun compare(a: CisPeriod, b: CisPeriod): Int {
            // The arguments are swapped, which gives descending order by source.
            return compareValues(b.source, a.source)
        }
    }

    class LongKeyComparator : Comparator<CisPeriod> {
        override fun compare(a: CisPeriod, b: CisPeriod): Int {
            // Ascending by deductionFromDate after converting it to milliseconds.
            return compareValues(DateFormatter.toMillis(a.deductionFromDate), DateFormatter.toMillis(b.deductionFromDate))
        }
    }

    companion object {
        /**
         * Fields checked by isDataMatch to decide between Update and Unchanged for submitted
         * entries.
         */
        private val requiredFields = listOf<String>(
            "totalDeductionAmount",
            "totalCostOfMaterials",
            "totalGrossAmountPaid",
            "submissionDate",
            "submissionId",
            "source"
        )

        fun fromResult(repository: DataRepository) : Result<CisDeductions> {

            val result = repository.findData(ReturnSection.CIS_DEDUCTIONS)

            return if (result.isSuccess) {

                try {

                    val entries = result.getOrThrow()
                    val cisDeductions = CisDeductions()
                    val writer = StructWriter(cisDeductions.dataStruct)

                    for (entry in entries) {

                        val id = entry.first
                        val values = entry.second

                        // The first AddFailure aborts the load, and its error and any validation
                        // error are caught below and returned as a failure.
                        val result2 = writer.writeValues(id, values)

                        if (result2 is PageResult.AddFailure) {
                            throw result2.error
                        }
                    }

                    val validError = cisDeductions.findValidationError()
                    if (validError != null) {
                        throw IllegalArgumentException(validError)
                    }

                    Result.success(cisDeductions)
                } catch (e: Throwable) {
                    Result.failure(e)
                }
            } else {
                Result.failure(result.exceptionOrNull()!!)
            }
        }
    }
}
