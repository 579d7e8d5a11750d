/*
 * Builds per-business lists of quarterly income-and-expenditure return entries. In cumulative mode
 * the entries come from fixed quarter dates for a tax year; otherwise they come from obligation
 * records. IEReturnDetail keeps ISO date strings and a status, and derives its display text and
 * days remaining through DateFormatter. detailsByBusiness is the entry point: cumulative
 * businesses go through detailsFor, which works out the previous reporting basis and then calls
 * returnDatesForYear. Non-cumulative businesses use their already-started obligation details,
 * sorted by quarter.
 */
package uk.co.norviria.pcmtd.data

import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.Serializable
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.IncomeAndExpenditureObligations.Obligation
import unnamed.DateFormatter
import unnamed.LogLevel
import unnamed.ReportingBasis

@Serializable
data class IEReturnDetail (
    val quarter: Int,
    val periodStartIso: String,
    val periodEndIso: String,
    val dueByIso: String,
    val status: ObligationStatus
){
    val period: String get() = DateFormatter.formatPeriod(periodStartIso,periodEndIso)
    val dueBy: String get() = DateFormatter.formatDate(dueByIso)
    val state : String get() = "${if (isFulfilled()) "Fulfilled" else "Due by ${dueBy}"}"
    val description: String get() = "Cumulative Q${quarter}"
    /**
     * A fulfilled return reports Int.MAX_VALUE, so it reads as never due; open returns count days
     * until the due date.
     */
    val dueInDays: Int get() = if (isFulfilled()) Int.MAX_VALUE else  DateFormatter.daysUntil(dueByIso)
    fun isOpen() = status == ObligationStatus.OPEN
    fun isFulfilled() = status == ObligationStatus.FULFILLED
    private class QuarterComparator : Comparator<IEReturnDetail>{
        override fun compare(o1: IEReturnDetail?, o2: IEReturnDetail?): Int {
            // compareValues orders a null quarter before any non-null quarter.
            return compareValues(o1?.quarter,o2?.quarter)
        }
    }
    companion object {
        private data class ReturnDates (val q: Int,
                                        val periodStart: LocalDate,
                                        val periodEnd: LocalDate,
                                        val dueBy: LocalDate)

        fun returnDatesForYear( taxYear:String,
                                reportingType: ReportingBasis,
                                previousType: ReportingBasis?,
                                date: LocalDate?,
                                ): List<IEReturnDetail> {
            /**
             * The year is the first four characters of the tax year, so "2024-25" gives 2024. A
             * value shorter than four characters after trimming falls back to the current local
             * year, and a non-numeric prefix makes toInt throw.
             */
            val year = if (taxYear.trim().length >=4) taxYear.substring(0,4).toInt()
                       else  Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).year
            val dates = mutableListOf<ReturnDates>()
            when(reportingType){
                ReportingBasis.STANDARD -> {
                    // Every quarter shares one start date because the returns are cumulative. The
                    // start is 1 April only when the previous basis was calendar, otherwise 6
                    // April. For 2024, Q3 runs to 5 Jan 2025 and is due 7 Feb 2025.
                    val periodStart = if(previousType == ReportingBasis.CALENDAR) LocalDate(year,4,1) else LocalDate(year,4,6)
                    dates.add(ReturnDates(1,periodStart,LocalDate(year,7,5),LocalDate(year,8,7)))
                    dates.add(ReturnDates(2,periodStart,LocalDate(year,10,5),LocalDate(year,11,7)))
                    dates.add(ReturnDates(3,periodStart,LocalDate(year+1,1,5),LocalDate(year+1,2,7)))
                    dates.add(ReturnDates(4,periodStart,LocalDate(year+1,4,5),LocalDate(year+1,5,7)))
                }
                ReportingBasis.CALENDAR -> {
                    // Calendar quarters end on month ends. A null previous basis is not CALENDAR,
                    // so it also starts on 6 April.
                    val periodStart = if(previousType != ReportingBasis.CALENDAR) LocalDate(year,4,6) else  LocalDate(year,4,1)
                    dates.add(ReturnDates(1,periodStart,LocalDate(year,6,30),LocalDate(year,8,7)))
                    dates.add(ReturnDates(2,periodStart,LocalDate(year,9,30),LocalDate(year,11,7)))
                    dates.add(ReturnDates(3,periodStart,LocalDate(year,12,31),LocalDate(year+1,2,7)))
                    dates.add(ReturnDates(4,periodStart,LocalDate(year+1,3,31),LocalDate(year+1,5,7)))
                }
            }
            return dates.map{
                // A quarter counts as fulfilled once the given date has reached the end of its period
                val status = if ((date!= null) && (date >= it.periodEnd)){
                    ObligationStatus.FULFILLED
                } else {
                    ObligationStatus.OPEN
                }
                // LocalDate.toString yields ISO yyyy-mm-dd, the form the derived properties pass
                // to DateFormatter.
                IEReturnDetail(it.q,it.periodStart.toString(),it.periodEnd.toString(),it.dueBy.toString(),status)
            }
        }
        private fun detailsFor(detail: BusinessDetail,taxYear: String,incomeNObligationSummary: Pair<String,String>?):List<IEReturnDetail>{
            val quarterlyType =  detail.quarterlyTypeChoice
            val previousType: ReportingBasis? = quarterlyType?.let{
                // A previous basis is taken only when a choice exists, its year parses, and the
                // current tax year is not before it. An unparseable current year becomes -1, which
                // makes the difference negative and so gives null.
                it.taxYearOfChoice?.let(DateFormatter::parseYear)?.let{ choiceYear ->
                    val currentTaxYear = DateFormatter.parseYear(taxYear) ?:-1
                    if ((currentTaxYear - choiceYear) < 0){
                        null
                    }else{
                        if (Log.config.minLevel <= LogLevel.Debug) Log.processLog(LogLevel.Debug, Log.tag, null, "Previous reporting type was ${it.quarterlyPeriodType}")
                        ReportingBasis.fromValue( it.quarterlyPeriodType )
                    }
                }
            }
            // The pair's second value is parsed as an ISO date and LocalDate.parse throws if it is
            // malformed. With no summary, the date is null.
            return returnDatesForYear(taxYear, detail.reportingType, previousType,incomeNObligationSummary?.second?.let{LocalDate.parse(it)})
        }

        // incomeNObligationSummary is keyed by businessId; the second value of each pair is an ISO date
        fun detailsByBusiness(data: BusinessData, incomeNObligationSummary: Map<String,Pair<String,String>>, obligations: List<Obligation>, isCumulative: Boolean ): Map<String,List<IEReturnDetail>>{
            val keyData = data.keyData
            val currentDate = System.currentTimeMillis() //unix epoch milliseconds
            return data.summaries.associate{
                // A summary without a matching detail throws IllegalStateException, so no map is
                // returned at all.
                val detail =  data.detailMap[it.businessId] ?: error("No business detail for ${it.businessId}")
                val summaryDetail = incomeNObligationSummary[it.businessId]
                // associate keeps the last entry if two summaries share a businessId.
                it.businessId to if (isCumulative) {
                                    detailsFor(detail,keyData.taxYear,summaryDetail)
                                }
                                else {
                                    val details = obligations.filter { obligations -> obligations.businessId == it.businessId }
                                                              .flatMap { obligation -> obligation.obligationDetails }
                                                              .filter { details -> currentDate > DateFormatter.toMillis(details.periodStartDate) }
                                    // The quarter is derived from the period end date, and the
                                    // status is parsed from the obligation's status text.
                                    details.map { detail -> IEReturnDetail(DateFormatter.quarterOf(detail.periodEndDate),
                                                                            detail.periodStartDate,
                                                                            detail.periodEndDate,
                                                                            detail.dueDate,
                                                                            ObligationStatus.parse(detail.status))
                                                }.sortedWith(QuarterComparator())
                }
            }
        }

    }


}
