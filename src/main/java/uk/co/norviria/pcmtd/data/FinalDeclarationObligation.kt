/*
 * Holds one final declaration obligation's dates and status, and derives display text for them
 * through DateFormatter.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable
import unnamed.DateFormatter

@Serializable
data class FinalDeclarationObligation(
    val periodStartDate: String,
    val periodEndDate: String,
    val dueDate: String,
    val status: String,
    val receivedDate: String? = null
) {
    val period: String = DateFormatter.formatPeriod(periodStartDate, periodEndDate)

    /**
     * The check is case-sensitive: a status of "fulfilled" gives true, while "Fulfilled" or "open"
     * gives false.
     */
    val fulfilled: Boolean = status.startsWith('f')

    /**
     * Computed on every access, unlike period and fulfilled, which are set once at construction.
     */
    val taxYear: String
        get() = DateFormatter.formatTaxYear(periodEndDate)

    val dueBy: String
        get() = DateFormatter.formatDate(dueDate)
}
