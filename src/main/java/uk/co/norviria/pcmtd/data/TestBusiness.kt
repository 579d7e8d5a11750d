package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

/**
 * Model class for the details of a business
 */
@Serializable
data class TestBusiness(
    val typeOfBusiness: String? = null,

    val tradingName: String? = null,

    val tradingType: String? = null,

    val firstAccountingPeriodStartDate: String? = null,

    val firstAccountingPeriodEndDate: String? = null,

    val latencyDetails: LatencyDetails? = null,

    val quarterlyTypeChoice: QuarterlyTypeChoice? = null,

    val accountingType: String? = null,

    val commencementDate: String? = null,

    val cessationDate: String? = null,

    val businessAddressLineOne: String? = null,

    val businessAddressLineTwo: String? = null,

    val businessAddressLineThree: String? = null,

    val businessAddressLineFour: String? = null,

    val businessAddressPostcode: String? = null,

    val businessAddressCountryCode: String? = null
) {
    /**
     * Model class for the details of the business's latency
     */
    @Serializable
    data class LatencyDetails(
        val latencyEndDate: String? = null,

        val taxYear1: String? = null,

        val latencyIndicator1: String? = null,

        val taxYear2: String? = null,

        val latencyIndicator2: String? = null
    ) {
        /**
         * Same purpose as the outer companion, for LatencyDetails.
         */
        companion object
    }

    /**
     * Model class for The choice of quarterly calculation period type choice and tax year made by the business
     */
    @Serializable
    data class QuarterlyTypeChoice(
        val quarterlyPeriodType: String? = null,

        val taxYearOfChoice: String? = null
    ) {
        /**
         * Same purpose as the outer companion, for QuarterlyTypeChoice.
         */
        companion object
    }

    /**
     * The empty companion exists so that extension functions can be declared on
     * TestBusiness.Companion. The serialization plugin also adds serializer() to it, so removing
     * it breaks any such extensions.
     */
    companion object
}
