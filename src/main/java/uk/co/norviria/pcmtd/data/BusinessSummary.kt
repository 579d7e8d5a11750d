/*
 * Serializable summary of one business that maps its typeOfBusiness code to a display label and a
 * BusinessType, which the is-checks compare against.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable
import unnamed.BusinessType

@Serializable
data class BusinessSummary(
    val typeOfBusiness: String,
    val businessId: String,
    val tradingName: String = "",
    val tradingType: String = ""
) {

    /**
     * Self-employment shows tradingName, or tradingType when that is blank; unknown codes show the
     * raw code.
     */
    val description: String
        get() = when (typeOfBusiness) {
            "uk-property" -> "UK Property"
            "self-employment" -> tradingName.ifBlank { tradingType }
            "foreign-property" -> "Foreign Property"
            else -> typeOfBusiness
        }

    /**
     * Any unlisted code gives null, so every is-check returns false.
     */
    val businessType: BusinessType?
        get() = when (typeOfBusiness) {
            "uk-property" -> BusinessType.UkProperty
            "self-employment" -> BusinessType.SelfEmployment
            "foreign-property" -> BusinessType.ForeignProperty
            else -> null
        }

    /**
     * For example, code "uk-property" and id "X1" give "UK Property:X1".
     */
    val uniqueDescription: String
        get() = "$description:$businessId"

    fun isSelfEmployment() = businessType == BusinessType.SelfEmployment

    fun isUKProperty() = businessType == BusinessType.UkProperty

    fun isForeignProperty() = businessType == BusinessType.ForeignProperty

}
