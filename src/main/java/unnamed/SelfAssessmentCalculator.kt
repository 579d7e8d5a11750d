/*
 * Builds self-assessment balance and payment reports from a fixed set of eight charges whose due
 * dates are placed relative to a given date. Both public builders call createSchedule, which picks
 * a tax year from that date and builds a ChargeSchedule, so the same date always yields the same
 * charges. The balance report sorts the charges that still have something owed into overdue, due
 * within 30 days, and later groups, and adds late-payment interest to each overdue charge. The
 * payment report turns the paid parts of the older charges into dated payment runs and keeps the
 * runs that fall within a date range. No state is shared between calls, because each call rebuilds
 * the schedule.
 */
package unnamed

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import uk.co.norviria.pcmtd.data.SABalanceAndTransactions
import uk.co.norviria.pcmtd.data.SAPayments
import kotlin.math.roundToLong

object SelfAssessmentCalculator {

    /**
     * Every outstanding charge goes into exactly one of three due-date groups, and the groups are
     * summed for the balance. The same outstanding list is then mapped one-to-one into document
     * details, so both parts of the report always cover the same charges.
     */
    fun buildBalanceReport(today: LocalDate): SABalanceAndTransactions {
        val charges     = getCharges(today)
        // Fully paid charges have an outstanding amount of 0.0 and are dropped here, as is any
        // negative amount.
        val outstanding = charges.filter { it.outstandingAmount > 0 }
        val in30Days    = today.plus(30, DateTimeUnit.DAY)

        val overdue  = outstanding.filter { it.dueDate < today }
        // Both ends of the range are inclusive. With today 2024-03-10 the window runs to
        // 2024-04-09, and a charge due today counts as soon, not overdue.
        val soon     = outstanding.filter { it.dueDate in today..in30Days }
        val upcoming = outstanding.filter { it.dueDate > in30Days }

        // Over an empty list, sum gives 0.0 and earliest gives null. Otherwise earliest returns
        // the ISO date string of the earliest due date.
        fun sum(cs: List<Charge>) = cs.sumOf { it.outstandingAmount }.roundToPence()
        fun earliest(cs: List<Charge>) = cs.minOfOrNull { it.dueDate }?.toString()

        val firstDueForAfterDate   = earliest(soon)
        val firstDueForFutureDate  = earliest(upcoming)
        val firstDueForOverdueDate = earliest(overdue)

        // With today 2024-03-10, the overdue group holds the old balance charge at 640.2. Upcoming
        // holds 1850.4 + 812.75 + 1925.6 = 4588.75, soon is empty, and the total is 5228.95.
        val balance = SABalanceAndTransactions.BalanceDetails(
            sum(soon),
            firstDueForAfterDate,
            sum(upcoming),
            firstDueForFutureDate,
            sum(overdue),
            firstDueForOverdueDate,
            sum(outstanding),
            0.0,
            0.0,
            0.0,
            0.0,
            0.0
        )

        val documentDetails = outstanding.map { charge ->
            // Late-payment interest at 8% a year on the outstanding amount, only for charges past their due date.
            val daysOverdue = charge.dueDate.daysUntil(today)  // positive = overdue
            // daysUntil counts from the due date to today. For a charge due 2024-01-31 and today
            // 2024-03-10 it gives 39, so 640.2 × 0.08 × 39 / 365 ≈ 5.4724, rounded to 5.47. When
            // the due date is today, the count is 0 and no interest is added.
            val interest = if (daysOverdue > 0) {
                val rawInterest = charge.outstandingAmount * 8.0 / 100 * daysOverdue / 365
                SABalanceAndTransactions.LatePaymentInterest(
                    rawInterest.roundToPence(),
                    null
                )
            } else {
                null
            }

            // Taking two months off the due date maps 2024-07-31 to 2024-05-31.
            SABalanceAndTransactions.DocumentDetail(
                charge.taxYearLabel,
                charge.chargeId,
                charge.dueDate.minus(2, DateTimeUnit.MONTH).toString(),
                charge.description,
                charge.description,
                charge.dueDate.toString(),
                charge.originalAmount,
                charge.outstandingAmount,
                charge.isEstimate,
                false,
                interest
            )
        }

        return SABalanceAndTransactions(balance, documentDetails)
    }

    fun buildPaymentReport(toDate: LocalDate, fromDate: LocalDate): SAPayments {
        // The schedule is built from toDate, not from the current day. Both range ends are
        // inclusive, and if fromDate is after toDate the range is empty and no payments are
        // returned.
        val runs = getPaymentRuns(toDate).filter { run ->
            run.paymentDate in fromDate..toDate
        }

        val payments = runs.map { run ->
            // "TEST" followed by the digits of the payment date
            val reference = "TEST" + run.paymentDate.toString().filter { it.isDigit() }
            val barsCode = "000001"
            // The total is the rounded sum of the amounts allocated in this run. For the third run
            // this is 1500.0 + 1850.4 = 3350.4.
            val totalAmount = run.allocations
                .sumOf { (_, amountToDdi) -> amountToDdi }
                .roundToPence()

            // takeLast(10) of "100000000004" is "0000000004", so the allocation id becomes
            // "XM000000000004".
            val allocations = run.allocations.map { (charge, amountToDdi) ->
                SAPayments.Allocation(
                    "XM00${charge.chargeId.takeLast(10)}",
                    charge.taxYearLabel,
                    charge.dueDate.toString(),
                    SAPayments.ChargeDetail(
                        charge.description,
                        charge.description
                    ),
                    amountToDdi,
                    amountToDdi
                )
            }

            SAPayments.Payment(
                reference,
                barsCode,
                run.paymentReference,
                totalAmount,
                "Payment",
                run.paymentDate.toString(),
                allocations
            )
        }

        return SAPayments(payments)
    }

    /**
     * A fresh schedule is built on every call. Paid-off charges are still listed here and are only
     * removed later by callers that filter on the outstanding amount.
     */
    private fun getCharges(today: LocalDate): List<Charge> {
        val schedule = createSchedule(today)
        return listOf(
            schedule.balanceChargeOlder,
            schedule.poa1Older,
            schedule.poa2Older,
            schedule.balanceChargeOld,
            schedule.poa1Old,
            schedule.poa2Old,
            schedule.balanceChargeNew,
            schedule.poa1New
        )
    }

    private fun getPaymentRuns(today: LocalDate): List<PaymentRun> {
        val schedule = createSchedule(today)

        // With tax year 2024, the runs fall on 2023-01-28, 2023-07-25, 2024-01-29 and 2024-07-30.
        // Each run allocates the full paid amount of its charges.
        val runs = listOf(
            PaymentRun(
                paymentDate = getJanuaryDeadline(schedule.taxYear - 1).minus(3, DateTimeUnit.DAY),
                paymentReference = "SA-PAY-0001",
                allocations = listOf(
                    schedule.balanceChargeOlder to schedule.balanceChargeOlder.paidAmount,
                    schedule.poa1Older to schedule.poa1Older.paidAmount
                )
            ),
            PaymentRun(
                paymentDate = getJulyDeadline(schedule.taxYear - 1).minus(6, DateTimeUnit.DAY),
                paymentReference = "SA-PAY-0002",
                allocations = listOf(
                    schedule.poa2Older to schedule.poa2Older.paidAmount
                )
            ),
            PaymentRun(
                paymentDate = getJanuaryDeadline(schedule.taxYear).minus(2, DateTimeUnit.DAY),
                paymentReference = "SA-PAY-0003",
                allocations = listOf(
                    schedule.balanceChargeOld to schedule.balanceChargeOld.paidAmount,
                    schedule.poa1Old to schedule.poa1Old.paidAmount
                )
            ),
            PaymentRun(
                paymentDate = getJulyDeadline(schedule.taxYear).minus(1, DateTimeUnit.DAY),
                paymentReference = "SA-PAY-0004",
                allocations = listOf(
                    schedule.poa2Old to schedule.poa2Old.paidAmount
                )
            )
        )

        // A run with no positive allocation is dropped. For example, the fourth run disappears
        // while the schedule's second old charge is still unpaid at 0.0.
        return runs.filter { run -> run.allocations.any { (_, amount) -> amount > 0 } }
    }

    // The tax year rolls over once the 31 January deadline of the current calendar year has passed.
    private fun createSchedule(today: LocalDate): ChargeSchedule =
        ChargeSchedule(
            taxYear = if (today > getJanuaryDeadline(today.year)) today.year else today.year - 1,
            today = today
        )

    /**
     * Scales the value to pence, rounds to the nearest whole number, then scales back. Halves
     * round upward, so 5.4724 becomes 5.47.
     */
    private fun Double.roundToPence(): Double = (this * 100).roundToLong() / 100.0

    /**
     * These helpers give 31 January or 31 July of the calendar year passed in, whatever the
     * parameter name says.
     */
    private fun getJanuaryDeadline(taxYear: Int): LocalDate = LocalDate(taxYear, 1, 31)
    private fun getJulyDeadline(taxYear: Int): LocalDate = LocalDate(taxYear, 7, 31)
    private fun formatAprilDate(taxYear: Int): String = DateFormatter.formatTaxYear(LocalDate(taxYear, 4, 6))

    /**
     * Holds one charge's fixed amounts and due date. The label and the outstanding amount are
     * recomputed on each read.
     */
    private class Charge(
        val chargeId: String,
        val description: String,
        private val taxYearStart: Int,
        val dueDate: LocalDate,
        val originalAmount: Double,
        val paidAmount: Double,
        val isEstimate: Boolean = false
    ) {
        val taxYearLabel: String
            get() = formatAprilDate(taxYearStart)

        // Overpayment would make this negative, and the balance report excludes such values. For
        // the old balance charge, 2140.2 − 1500.0 = 640.2.
        val outstandingAmount: Double
            get() = (originalAmount - paidAmount).roundToPence()
    }

    private class PaymentRun(
        val paymentDate: LocalDate,
        val paymentReference: String,
        val allocations: List<Pair<Charge, Double>>
    )

    /**
     * Charges fall into three generations relative to taxYear. The Older ones are due in January
     * and July of taxYear − 1, the Old ones in January and July of taxYear, and the New ones on 31
     * January of taxYear + 1. All Older charges and the Old first payment are fully paid.
     */
    private class ChargeSchedule(val taxYear: Int, today: LocalDate) {
        /**
         * This flag must stay declared above poa2Old. Kotlin runs property initializers in order,
         * so if it came later it would still read false there and that charge would never count as
         * paid.
         */
        private val isAfterJulyDeadlineOfOlderYear = today > getJulyDeadline(taxYear)

        val balanceChargeOlder = Charge(
            chargeId = "100000000001",
            description = "ITSA- Bal Charge",
            taxYearStart = taxYear - 3,
            dueDate = getJanuaryDeadline(taxYear - 1),
            originalAmount = 1412.8,
            paidAmount = 1412.8
        )

        val poa1Older = Charge(
            chargeId = "100000000002",
            description = "ITSA- POA 1",
            taxYearStart = taxYear - 2,
            dueDate = getJanuaryDeadline(taxYear - 1),
            originalAmount = 1706.15,
            paidAmount = 1706.15
        )

        val poa2Older = Charge(
            chargeId = "100000000003",
            description = "ITSA- POA 2",
            taxYearStart = taxYear - 2,
            dueDate = getJulyDeadline(taxYear - 1),
            originalAmount = 1706.15,
            paidAmount = 1706.15
        )

        val balanceChargeOld = Charge(
            chargeId = "100000000004",
            description = "ITSA- Bal Charge",
            taxYearStart = taxYear - 2,
            dueDate = getJanuaryDeadline(taxYear),
            originalAmount = 2140.2,
            paidAmount = 1500.0
        )

        val poa1Old = Charge(
            chargeId = "100000000005",
            description = "ITSA- POA 1",
            taxYearStart = taxYear - 1,
            dueDate = getJanuaryDeadline(taxYear),
            originalAmount = 1850.4,
            paidAmount = 1850.4
        )

        // Paid only once its 31 July deadline has passed
        val poa2Old = Charge(
            chargeId = "100000000006",
            description = "ITSA- POA 2",
            taxYearStart = taxYear - 1,
            dueDate = getJulyDeadline(taxYear),
            originalAmount = 1850.4,
            paidAmount = if (isAfterJulyDeadlineOfOlderYear) 1850.4 else 0.0
        )

        /**
         * This is the only charge built with isEstimate set to true. Every other charge takes the
         * false default.
         */
        val balanceChargeNew = Charge(
            chargeId = "100000000007",
            description = "ITSA- Bal Charge",
            taxYearStart = taxYear - 1,
            dueDate = getJanuaryDeadline(taxYear + 1),
            originalAmount = 812.75,
            paidAmount = 0.0,
            isEstimate = true
        )

        val poa1New = Charge(
            chargeId = "100000000008",
            description = "ITSA- POA 1",
            taxYearStart = taxYear,
            dueDate = getJanuaryDeadline(taxYear + 1),
            originalAmount = 1925.6,
            paidAmount = 0.0
        )
    }

}
