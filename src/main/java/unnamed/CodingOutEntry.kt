/*
 * Pairs an underpayment kind, id and amount with an optional original item.
 */
package unnamed

import uk.co.norviria.pcmtd.data.CodingOutUnderpayments

data class CodingOutEntry(val type: UnderpaymentKind, val id: Long, val amount: Double, val original: CodingOutUnderpayments.Item? = null)
