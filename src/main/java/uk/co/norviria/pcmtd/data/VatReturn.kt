package uk.co.norviria.pcmtd.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A VAT return (boxes 1 to 9) as HMRC's VAT API sends and receives it. finalised is only part of a
 * submission, so a retrieved return decodes it as false.
 */
@Serializable
data class VatReturn(
    val periodKey: String,
    val vatDueSales: Double,
    val vatDueAcquisitions: Double,
    val totalVatDue: Double,
    val vatReclaimedCurrPeriod: Double,
    val netVatDue: Double,
    @SerialName("totalValueSalesExVAT") val totalValueSales: Double,
    @SerialName("totalValuePurchasesExVAT") val totalValuePurchases: Double,
    val totalValueGoodsSuppliedExVAT: Double,
    val totalAcquisitionsExVAT: Double,
    val finalised: Boolean = false
) {
    /**
     * Where each field's value came from: field name to (cell reference, path). Not serialized, so
     * it never reaches HMRC.
     */
    @Transient
    val sourceMap: MutableMap<String, Pair<String, String>> = mutableMapOf()

    fun addSourceMap(field: String, cellReference: String, path: String) {
        sourceMap[field] = cellReference to path
    }
}
