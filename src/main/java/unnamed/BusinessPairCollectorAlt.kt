/*
 * Returns the account and its business detail as a pair, ignoring the Unit argument.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessDetail

private fun businessPairCollectorAlt(business: ActiveAccount, detail: BusinessDetail, unit: Unit) = business to detail
