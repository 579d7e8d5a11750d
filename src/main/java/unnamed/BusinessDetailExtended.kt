/*
 * Bundles a business detail and its accounting type with optional periods of account, late
 * accounting date rule and income-summary result.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessDetail
import uk.co.norviria.pcmtd.data.LateAccountingDateRule
import uk.co.norviria.pcmtd.data.PeriodsOfAccount

data class BusinessDetailExtended(
    val businessDetail: BusinessDetail,
    val accountingType: String,
    val periodsOfAccount: PeriodsOfAccount?,
    val lateAcDateRule: LateAccountingDateRule?,
    val bissRes: Result<BusinessIncomeSourceSummary>?,
)
