/*
 * Holds one business's details as a kotlinx-serializable record. Every field defaults to an empty
 * string, empty list or null, so input that leaves fields out still decodes. The getter-only
 * properties below derive display and lookup values from those fields each time they are read.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable
import uk.co.norviria.pcmtd.data.TestBusiness.QuarterlyTypeChoice
import unnamed.BusinessType
import unnamed.AgentPaths
import unnamed.ReportingBasis

@Serializable
data class BusinessDetail(
    val businessId: String = "",
    val typeOfBusiness: String = "",
    val tradingType: String = "",
    val tradingName: String = "",
    val yearOfMigration: String = "",
    val firstAccountingPeriodStartDate: String = "",
    val firstAccountingPeriodEndDate: String = "",
    val latencyDetails: LatencyDetails? = null,
    val accountingPeriods: List<AccountingPeriod> = emptyList(),
    val quarterlyTypeChoice: QuarterlyTypeChoice? = null,
    val commencementDate: String = "",
    val cessationDate: String = "",
    val businessAddressLineOne: String = "",
    val businessAddressLineTwo: String = "",
    val businessAddressLineThree: String = "",
    val businessAddressLineFour: String = "",
    val postcode: String = "",
    val countryCode: String = "",
) {

    /**
     * Getter-only properties have no backing field, so serialization skips them and they never go
     * stale.
     */
    val description: String
        get() {
            val builder = StringBuilder()
            // Example: id "B1", type "property", trading name "Lets", trading type "sole" gives
            // "B1 - property:Lets as sole"; empty parts are left out.
            builder.append("$businessId - $typeOfBusiness")
            if (tradingName.isNotEmpty()) {
                builder.append(":$tradingName")
            }
            if (tradingType.isNotEmpty()) {
                builder.append(" as $tradingType")
            }
            return builder.toString()
        }

    /**
     * A missing quarterlyTypeChoice passes null to fromValue.
     */
    val reportingType: ReportingBasis get() = ReportingBasis.fromValue(quarterlyTypeChoice?.quarterlyPeriodType)

    // Non-blank address lines only
    val addressLines: List<String>
        get() =
            listOf(businessAddressLineOne, businessAddressLineTwo, businessAddressLineThree, businessAddressLineFour)
                .filter { !it.isBlank() }

    val country: String
        get() = AgentPaths.getCountryName(countryCode)

    val businessType: BusinessType?
        get() = BusinessType.findByName(typeOfBusiness)
}
