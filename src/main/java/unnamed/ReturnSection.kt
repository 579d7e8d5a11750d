package unnamed

/**
 * Enum to describe the corresponding section of the HMRC Returns API.
 * Each section has an API key.
 */
@Suppress("SpellCheckingInspection")
enum class ReturnSection(val key: String) {
    /**
     * An ordinary entry with its own key, so findByKey can return UNDEFINED.
     */
    UNDEFINED("undefined"),

    // ITSA data sections
    BUSINESS_DETAIL("typeofbusiness"), // essential business data
    /**
     * With BUSINESS_DETAIL excluded, QUARTERLY_UPDATES, ANNUAL_SUMMARY and BSAS_DATA are the only
     * sections isPerPropertyName reports as per property, and only for a ForeignProperty business.
     */
    QUARTERLY_UPDATES("quarterlyupdates"),  // data relevant to quarters
    ANNUAL_SUMMARY("annualsummary"),  // essential annual summary data
    LOSSES_AND_CLAIMS("lossesandclaims"),
    BSAS_DATA("businesssourceadjustablesummary"),  // adjustable quarterlies

    TAX_LIABILITY_ADJUSTMENTS("taxliabilityadjustments"),  // pre-calculation tax adjustments
    SAVINGS_INCOME("savingsincome"),
    UK_DIVIDENDS("ukdividendsincome"),
    FOREIGN_DIVIDENDS("foreigndividendsincome"),
    /**
     * Keys from here on are camelCase, unlike the all-lowercase keys above.
     */
    STATE_BENEFIT_AMENDMENTS("stateBenefitAmendments"),
    EMPLOYMENT_INCOME("employmentIncome"),
    EMPLOYMENT_EXPENSES("employmentExpenses"),
    OTHER_EXPENSES("otherExpensesClaims"),
    FOREIGN_PENSION_INCOME("foreignPensionIncome"),
    FOREIGN_INCOME("foreignIncome"),
    INSURANCE_POLICIES_INCOME("insurancePoliciesIncome"), // Chargeable gains from life insurance policies
    OTHER_INCOME("otherIncomeSources"),
    OTHER_DEDUCTIONS("otherDeductions"),
    PENSION_CHARGES("pensionCharges"),
    PENSION_RELIEFS("pensionReliefs"),
    CHARITABLE_GIVING("charitableGiving"),
    INVESTMENT_RELIEFS("investmentReliefs"),
    OTHER_RELIEFS("otherReliefs"),
    FOREIGN_RELIEFS("foreignReliefs"),  // deductions to be applied to foreign tax liability
    MARRIAGE_ALLOWANCE("marriageAllowance"),
    DISCLOSURES("disclosures"), // diagnostic flags for return eg. nil return

    // income tax calcs
    HIGH_INCOME_CHILD_BENEFIT("highIncomeChildBenefit"),
    WINTER_FUEL_PAYMENT("winterFuelPaymentCharges"),

    // capital gains data
    OTHER_CAPITAL_GAINS("otherCapitalGains"),
    RESIDENTIAL_PROPERTY_DISPOSALS_NON_PPD("residentialPropertyDisposalsNonPPD"),
    RESIDENTIAL_PROPERTY_DISPOSALS_OVERRIDE_PPD("residentialPropertyDisposalsOverridePPD"),

    // partnerships terms
    PARTNERSHIP_INCOME("partnershipIncome"),

    CIS_DEDUCTIONS("cisDeductions"),

    VAT_RETURNS("vatReturns"),
    /**
     * Kotlin requires this semicolon to end the entry list because members follow.
     */
    ;

    companion object {
        /**
         * A convenience function for resolving a section by key.
         */
        fun findByKey(sectionKey: String): ReturnSection? {
            // Entries are scanned in declaration order, so the first match wins; null when no key
            // matches.
            return ReturnSection.entries.find { it.key equivalentTo sectionKey }
        }
    }

    /**
     * Boolean flag to indicate if this section holds data per property name for the given business type.
     */
    fun isPerPropertyName(businessType: String) =
        (businessType equivalentTo "ForeignProperty")
    && (this == QUARTERLY_UPDATES || this == ANNUAL_SUMMARY || this == BSAS_DATA)

}
