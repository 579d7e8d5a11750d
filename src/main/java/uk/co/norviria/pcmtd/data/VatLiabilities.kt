/*
 * Serializable model of a list of VAT liabilities, each with an optional tax period whose from and
 * to strings are turned into a readable period.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable
import unnamed.DateFormatter

@Serializable
data class VatLiabilities(
    val liabilities: MutableList<Liability>
) {

    @Serializable
    data class Liability(
        val taxPeriod: TaxPeriod? = null,
        val type: String,
        val originalAmount: Double,
        val outstandingAmount: Double? = null,
        val due: String? = null,
    ) {
        /**
         * Gives "Unknown" both when taxPeriod is null and when DateFormatter.formatPeriod returns
         * null.
         */
        val period : String get() = if (taxPeriod != null) {
                DateFormatter.formatPeriod(taxPeriod.from, taxPeriod.to) ?: "Unknown"
            } else "Unknown"

        companion object {

        }
    }

    @Serializable
    data class TaxPeriod(val from: String, val to: String) {
        companion object {

        }
    }

    companion object {

    }
}
