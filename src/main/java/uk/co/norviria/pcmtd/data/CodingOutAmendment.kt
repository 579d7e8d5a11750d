/*
 * Builds a serializable tax code amendment from (kind, id, amount) triples by sorting each triple
 * into the Components field for its kind. Kinds with no triples leave their field null rather than
 * an empty list.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable
import unnamed.UnderpaymentKind

@Serializable
data class CodingOutAmendment(
    val taxCodeComponents: Components
) {
    
    companion object {

        /**
         * Order within each kind follows the input, so DEBT triples (7, 10.0) then (8, 5.0) give
         * debt [Item(7, 10.0), Item(8, 5.0)]. Only the first in-year adjustment is kept, and
         * triples of any other kind are ignored.
         */
        fun fromTriples(list: List<Triple<UnderpaymentKind, Long, Double>>) = CodingOutAmendment(
            taxCodeComponents = Components(
                selfAssessmentUnderpayment = list.itemsOf(UnderpaymentKind.SA_UNDERPAYMENT),
                payeUnderpayment = list.itemsOf(UnderpaymentKind.PAYE_UNDERPAYMENT),
                debt = list.itemsOf(UnderpaymentKind.DEBT),
                inYearAdjustment = list.itemsOf(UnderpaymentKind.IN_YEAR_ADJUSTMENT)?.first()
            )
        )

        // Items of the given kind, or null when there are none
        private fun List<Triple<UnderpaymentKind, Long, Double>>.itemsOf(kind: UnderpaymentKind) =
            filter { it.first == kind }.map { Item(id = it.second, amount = it.third) }.takeIf { it.isNotEmpty() }
        
    }

    /**
     * Every field defaults to null, so a Components value can be built with only some kinds
     * present.
     */
    @Serializable
    data class Components(
        val selfAssessmentUnderpayment: List<Item>? = null,
        val payeUnderpayment: List<Item>? = null,
        val debt: List<Item>? = null,
        val inYearAdjustment: Item? = null
    )
    
    @Serializable
    data class Item(
        val id: Long,
        val amount: Double
    )
    
}
