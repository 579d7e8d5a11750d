package unnamed

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.BusinessSummary

/**
 * Class that describes the state of a self-employment quarterly submission,
 * built from the data result and the HMRC result.
 *
 * @constructor Constructs the state from the process data and the two results,
 *  each of which may be ***either*** a successful SelfEmploymentPeriod or a Throwable.
 */
class QuarterlySubmission(processData: IEReturnProcessData, dataResult: Result<SelfEmploymentPeriod>?, hmrcResult: Result<SelfEmploymentPeriod?>?
) : PeriodStatus<SelfEmploymentPeriod>(processData, dataResult, hmrcResult) {

    companion object {

        /**
         * Builds the period for one quarter; startKey, endKey and includeEnd only shape the date
         * pair.
         */
        fun loadQuarterlySubmission(repo: DataRepository,
                                    summary: BusinessSummary,
                                    quarter: Int, startKey: String, endKey: String,
                                    includeEnd: Boolean): Result<SelfEmploymentPeriod> {
            return repo.resolveData(summary, ReturnSection.QUARTERLY_UPDATES)
                .mapCatching { data ->
                    val period = SelfEmploymentPeriod()
                    // Set this initially, but it will be set again later if there is a match
                    var index = 1
                    // index carries over between keys. Keys after a match read that index, while
                    // keys before any match read index 1.
                    data.forEach { (key, values) ->
                        // Use this loop to find the actual value index for the requested quarter
                        // If it is found then build the month key range and add to data
                        DataImporter.findPeriodIndex(key, values, quarter)?.let {
                            index = it
                            // A matched index that has no value fails the whole load.
                            val io = values[it] ?: throw IllegalArgumentException("No value found for quarter $it")
                            // The dates are written before the key's own value, within the same
                            // iteration.
                            DataImporter.buildKeyPair(startKey, endKey, includeEnd, io).let { (first, second) ->
                                period.tryAddDataValue("periodstartdate", first)
                                period.tryAddDataValue("periodenddate", second) }
                        }

                        // Use the current quarter index; if there is no value at that index for this field
                        // then just move on
                        values.getOrNull(index)?.let { value ->
                            // A failed assignment aborts the load
                            val added = period.tryAddDataValue(key, value)
                            if (added is PageResult.AddFailure) throw added.error
                        }
                    }
                    // Validation runs only once every key has been written.
                    val msg = period.validate()
                    require(msg == null) { msg.toString() }

                    // With consolidated expenses present, keep only the consolidated expense value when
                    // disallowable expenses or further expense values are present as well.
                    if (period.hasConsolidatedExpenses() && (period.disallowableExpenses!=null || (period.expenses?.struct?.msgData?.dataFields?.size?:0)>1)) {
                        Log.i { "Consolidating SE Submission data" }
                        val consolidated = SelfEmploymentPeriod.Expenses().apply {
                            period.getDataValue("consolidatedExpenses")?.let { tryAddDataValue("consolidatedExpenses", it) }
                        }
                        // Now need to replace periodExpenses in the parent Struct
                        period.dataStruct.replaceDataStruct("periodExpenses", consolidated.struct)

                        // Remove periodDisallowableExpenses
                        period.removeDataValue("periodDisallowableExpenses")
                    }
                    period
                }
        }
    }


    val selfEmploymentPeriod: SelfEmploymentPeriod? get() = getPrimary()
}
