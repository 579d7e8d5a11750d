/*
 * Joins one business detail with its entries from several maps keyed by business id into a
 * BusinessDetailExtended.
 */
package unnamed

import kotlin.Result
import uk.co.norviria.pcmtd.data.BusinessDetail
import uk.co.norviria.pcmtd.data.LateAccountingDateRule
import uk.co.norviria.pcmtd.data.PeriodsOfAccount

class BusinessRecordBuilder {
    suspend fun runWith(
        detail: BusinessDetail?,
        names: Map<String, String>?,
        periods: Map<String, PeriodsOfAccount?>?,
        lateRules: Map<String, LateAccountingDateRule?>?,
        incomeResults: Map<String, Result<BusinessIncomeSourceSummary>?>?
    ): BusinessDetailExtended? {
        // A missing detail, name map or name entry gives null. The period, rule and income maps
        // are optional and only leave their fields null.
        val business = detail ?: return null
        val nameMap = names ?: return null
        // The name found for the business id becomes the accounting type.
        val name = nameMap[business.businessId] ?: return null
        return BusinessDetailExtended(
            businessDetail = business,
            accountingType = name,
            periodsOfAccount = periods?.get(business.businessId),
            lateAcDateRule = lateRules?.get(business.businessId),
            bissRes = incomeResults?.get(business.businessId)
        )
    }
}
