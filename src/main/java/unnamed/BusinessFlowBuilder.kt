/*
 * Turns an optional business, with its adjustable summary and accounting period, into one flow of
 * report sections and emits all of it into the caller's collector. The business type picks which
 * business-state flow is combined with a summary fetch for the matching income source code.
 * Missing input or a null type emits a single null.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

import uk.co.norviria.pcmtd.data.BusinessSummary

internal class BusinessFlowBuilder(
  private val service: InvitationService,
) {

  /**
   * The collector comes from the calling context, so this must run inside a scope that supplies
   * one, and every value, including the null fallback, goes to it.
   */
  context(collector: FlowCollector<ReportSection<out SubmissionSection<out Completable>, out Completable>?>)
  suspend operator fun invoke(
    businessAndDate:
      Pair<Pair<BusinessSummary, AdjustableSummaries.AdjustableSummary>, Pair<String, String>>?,
  ) {
    (businessAndDate?.let { (businessByDate, accountingPeriod) ->
      val (business, summary) = businessByDate
      // The start is passed as incomeSourceId and the end as accountingPeriodEnd in every
      // fetchSummary call below.
      val (accountingPeriodStart, accountingPeriodEnd) = accountingPeriod
      val calculationId = summary.calculationId
      // One fixed tax-year string is shared by all three branches.
      val taxYear = "STATEFUL"
      when (business.businessType) {
        // combine emits only after both flows have emitted once, then again whenever either
        // updates, using the latest value of each.
        BusinessType.SelfEmployment ->
          combine(
            BusinessSummaryFlow(
              source = service.sourceFlow(),
              service = service,
              summary = business,
            ),
            service.fetchFlow(
              incomeSourceType = "SE",
              calculationId = calculationId,
            ) {
              service.fetchSummary(
                taxYear = taxYear,
                calculationId = calculationId,
                incomeSourceId = accountingPeriodStart,
                accountingPeriodEnd = accountingPeriodEnd,
                incomeSourceType = "SE",
              ).map { AdjustableSummary(it) }
            },
            CombineSummariesLambda(business, accountingPeriodEnd, summary)::invokeWith
          )

        BusinessType.UkProperty ->
          combine(
            BusinessSummaryResultFlow(
              source = service.sourceFlow(),
              service = service,
              summary = business,
            ),
            service.fetchFlow(
              incomeSourceType = "UKP",
              calculationId = calculationId,
            ) {
              service.fetchSummary(
                taxYear = taxYear,
                calculationId = calculationId,
                incomeSourceId = accountingPeriodStart,
                accountingPeriodEnd = accountingPeriodEnd,
                incomeSourceType = "UKP",
              ).map { UkpbsAdjustableSummary(it) }
            },
            CombineDetailsLambda(business, accountingPeriodEnd, summary)::invokeWith
          )

        // The source flow is first paired with the foreign property details from niReturnsState,
        // which are null while that state is null.
        BusinessType.ForeignProperty ->
          combine(
            combine(
              flow = service.sourceFlow(),
              flow2 = service.niReturnsState.map { it?.foreignPropertyDetails },
              transform = PairWithForeignDetailsLambda()
            ),
            flow2 =
              service.fetchFlow(
                incomeSourceType = "FP",
                calculationId = calculationId,
              ) {
                service.fetchSummary(
                  taxYear = taxYear,
                  calculationId = calculationId,
                  incomeSourceId = accountingPeriodStart,
                  accountingPeriodEnd = accountingPeriodEnd,
                  incomeSourceType = "FP",
                ).map { FpbsAdjustableSummary(it) }
              },
            transform =
              BuildForeignReportLambda(service, business, accountingPeriodEnd, summary)::invokeWith
          )

        // A business with no type yields one null, the same as a null input.
        null -> flowOf(null)
      }
    } ?: flowOf(null))
      .let { flow -> collector.emitAll(flow) }
  }
}
