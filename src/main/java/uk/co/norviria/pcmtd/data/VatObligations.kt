/*
 * Deserializes a list of VAT obligations, each turning its raw date and status strings into
 * display text and flags through DateFormatter.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable
import unnamed.DateFormatter

@Serializable
data class VatObligations(val obligations: List<VatObligation>) {
    @Serializable
    data class VatObligation(
        val start: String,
        val end: String,
        val due: String,
        val status: String,
        val periodKey: String,
        val received: String? = null
    ) {
        val period: String = DateFormatter.formatPeriod(start, end)
        val dueBy: String = DateFormatter.formatDate(due)
        /**
         * Open and fulfilled check only the first letter of status, ignoring case, so "Fulfilled"
         * and "f" both make fulfilled true.
         */
        val open: Boolean = status.startsWith('O', true)
        val fulfilled: Boolean = status.startsWith('F', true)
        /**
         * A fulfilled obligation with no received date passes "???" to formatDate.
         */
        val statusDescription: String = if (fulfilled)
            "Fulfilled - ${DateFormatter.formatDate(received ?: "???")}"
        else
            "Open"

        // Computed on each access and not serialized.
        val dueInDays: Int
            get() = if (fulfilled) Int.MAX_VALUE else DateFormatter.daysUntil(due)
    }
}
