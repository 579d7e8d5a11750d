/*
 * Serializable models of HMRC-held financial details; every field is nullable and defaults to
 * null, so missing JSON keys decode as null, and pension stays an untyped JsonObject.
 */
package uk.co.norviria.pcmtd.data.finalreturn

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class HmrcHeldFinancialDetails(
    private val employment: FinancialEmployment? = null,
    val pension: JsonObject? = null,
    val class4NicDetails: Class4NicDetails? = null,
) {
    companion object


    /**
     * Private pay is still encoded and decoded, but code outside this class cannot read it.
     */
    @Serializable
    data class FinancialEmployment(private val pay: Pay? = null)
    {
        companion object
        @Serializable
        data class Pay(
            val taxablePayToDate: Double? = null,
            val totalTaxToDate: Double? = null,
            val payFrequency: String? = null,
            val paymentDate: String? = null,
            val taxWeekNo: Int? = null,
            val taxMonthNo: Int? = null
        )                 {
            companion object
        }
    }
}
