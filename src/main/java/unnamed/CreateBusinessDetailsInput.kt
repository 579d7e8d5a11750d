/*
 * Holds the inputs for creating business details as strings: trading and accounting data, dates, a
 * four-line address, latency data and tax-year choices.
 */
package unnamed

/**
 * Each property defaults to an empty string, so callers can set only some fields by name.
 */
data class CreateBusinessDetailsInput(
    val typeOfBusiness: String = "",
    val tradingName: String = "",
    val tradingType: String = "",
    val firstMtdTaxYear: String = "",
    val accountingType: String = "",
    val commencementDate: String = "",
    val cessationDate: String = "",
    val businessAddressLineOne: String = "",
    val businessAddressLineTwo: String = "",
    val businessAddressLineThree: String = "",
    val businessAddressLineFour: String = "",
    val businessAddressPostcode: String = "",
    val businessAddressCountryCode: String = "",
    val latencyEndDate: String = "",
    val taxYear1: String = "",
    val latencyIndicator1: String = "",
    val taxYear2: String = "",
    val latencyIndicator2: String = "",
    val quarterlyPeriodType: String = "",
    val taxYearOfChoice: String = "",
)
