/*
 * Decodes HMRC's VAT payments list; a response without payments gives an empty list.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

/**
 * HMRC "Retrieve VAT payments" response.
 */
@Serializable
data class VatPayments(
    val payments: List<Payment> = emptyList()
) {
    /**
     * received is null when the response leaves it out.
     */
    @Serializable
    data class Payment(
        val amount: Double,
        val received: String? = null
    )
}
