package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

import uk.co.norviria.pcmtd.data.BusinessSummary

internal class BusinessFlowBuilder(
  private val service: InvitationService,
) {

  /**
   * Forwards every element of one flow chosen by business type. A null input, or a business with
   * no type, emits a single null.
   */
  context(collector: FlowCollector<ReportSection<out SubmissionSection<out Completable>, out Completable>?>)
  suspend operator fun invoke(
    businessAndDate:
      Pair<Pair<BusinessSummary, CalculationState.AdjustableSummary>, Pair<String, String>>?,
  ) {
    (businessAndDate?.let { (businessByDate, accountingPeriod) ->
      val (business, summary) = businessByDate
      val (accountingPeriodStart, accountingPeriodEnd) = accountingPeriod
      val calculationId = summary.calculationId
      // This fixed string is passed unchanged to every fetch below.
      val taxYear = "STATEFUL"
      when (business.businessType) {
        // Each branch combines a business-level flow with a fetch flow. After both have emitted,
        // it re-emits whenever either changes. The same type code goes to the fetch flow and to
        // the call it wraps.
        BusinessType.SelfEmployment ->
          combine(
            BusinessSummaryFlow(
              businessFlow = service.businessFlow,
              invitationService = service,
              business = business,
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
              )
            },
            CombineSummariesLambda(
              business = business,
              incomeSourceId = accountingPeriodEnd,
              accountingPeriod = summary,
            )
          )

        BusinessType.UkProperty ->
          combine(
            BusinessSummaryResultFlow(
              businessFlow = service.businessFlow,
              invitationService = service,
              business = business,
            ),
            service.fetchFlow(
              incomeSourceType = "UKP",
              calculationId = calculationId,
            ) {
              // UK property fetches detail, while the SE and FP branches fetch a summary.
              service.fetchDetail(
                taxYear = taxYear,
                calculationId = calculationId,
                incomeSourceId = accountingPeriodStart,
                accountingPeriodEnd = accountingPeriodEnd,
                incomeSourceType = "UKP",
              )
            },
            CombineDetailsLambda(
              business = business,
              incomeSourceId = accountingPeriodEnd,
              accountingPeriod = summary,
            )
          )

        // The business flow is first paired with the foreign details, so output waits for all
        // three sources.
        BusinessType.ForeignProperty ->
          combine(
            combine(
              flow = service.businessFlow,
              flow2 = service.foreignDetailsFlow(),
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
                )
              },
            transform =
              BuildForeignReportLambda(
                invitationService = service,
                business = business,
                incomeSourceId = accountingPeriodEnd,
                accountingPeriod = summary,
              )
          )

        // Matches the null-input case, so the collector still receives exactly one null.
        null -> flowOf(null)
      }
    } ?: flowOf(null))
      .let { flow -> collector.emitAll(flow) }
  }
}
