package unnamed

import uk.co.norviria.pcmtd.data.DataType

/**
 * Field schemas for the tax-year data sections.
 *
 * Each entry gives a field's key and type, and optionally a validation pattern,
 * whether the field is mandatory, lower/upper bounds, a display label and nested children.
 */
object SchemaDefinitions {

    /**
     * Builds the field definitions for pension **scheme-level** data
     * such as contributions, overseas transfers, and unauthorised payments.
     */
    private fun pensionSchemeFields(): List<FieldDefinition> {
        // Shared by the overseas transfer and overseas contribution sections
        val providerFields = listOf(
            FieldDefinition("providerName", DataType.STRING, pattern = "^.{1,105}$", mandatory = true),
            FieldDefinition("providerAddress", DataType.STRING, pattern = "^.{1,250}$", mandatory = true),
            FieldDefinition("providerCountryCode", DataType.STRING, pattern = "^[A-Z]{3}$", mandatory = true),
            FieldDefinition("qualifyingRecognisedOverseasPensionScheme", DataType.LIST_STRING, pattern = "^Q[0-9]{6}$", mandatory = false),
            FieldDefinition("pensionSchemeTaxReference", DataType.LIST_STRING, pattern = "^\\d{8}[R]{1}[a-zA-Z]{1}$", mandatory = false)
        )

        // The same providerFields list is shared by both overseas sections, so changing it changes
        // both. Surcharge and noSurcharge have the same two mandatory children. The two
        // tax-reference patterns have the same meaning, because "[R]{1}[a-zA-Z]{1}" is equivalent
        // to "R[a-zA-Z]". For example, "12345678RA" matches both.
        return listOf(
            FieldDefinition("submittedOn", DataType.STRING),
            FieldDefinition(
                key = "pensionContributions",
                type = DataType.STRUCT,
                children = listOf(
                    FieldDefinition("pensionSchemeTaxReference", DataType.LIST_STRING, pattern = "^\\d{8}R[a-zA-Z]$", mandatory = true),
                    FieldDefinition("inExcessOfTheAnnualAllowance", DataType.DOUBLE, mandatory = true),
                    FieldDefinition("annualAllowanceTaxPaid", DataType.DOUBLE, mandatory = true),
                    FieldDefinition("isAnnualAllowanceReduced", DataType.BOOLEAN, mandatory = true),
                    FieldDefinition("taperedAnnualAllowance", DataType.BOOLEAN),
                    FieldDefinition("moneyPurchasedAllowance", DataType.BOOLEAN)
                )
            ),
            FieldDefinition(
                key = "pensionSchemeUnauthorisedPayments",
                type = DataType.STRUCT,
                children = listOf(
                    FieldDefinition("pensionSchemeTaxReference", DataType.STRING, pattern = "^\\d{8}R[a-zA-Z]$", mandatory = true),
                    FieldDefinition("pensionSchemeTaxReference", DataType.LIST_STRING, mandatory = true),
                    FieldDefinition(
                        key = "surcharge",
                        type = DataType.STRUCT,
                        children = listOf(
                            FieldDefinition("amount", DataType.DOUBLE, mandatory = true),
                            FieldDefinition("foreignTaxPaid", DataType.DOUBLE, mandatory = true)
                        )
                    ),
                    FieldDefinition(
                        key = "noSurcharge",
                        type = DataType.STRUCT,
                        children = listOf(
                            FieldDefinition("amount", DataType.DOUBLE, mandatory = true),
                            FieldDefinition("foreignTaxPaid", DataType.DOUBLE, mandatory = true)
                        )
                    )
                )
            ),
            FieldDefinition(
                key = "pensionSchemeOverseasTransfers",
                type = DataType.STRUCT,
                children = listOf(
                    FieldDefinition("overseasSchemeProvider", DataType.LIST, mandatory = true, children = providerFields),
                    FieldDefinition("transferCharge", DataType.DOUBLE, mandatory = true),
                    FieldDefinition("transferChargeTaxPaid", DataType.DOUBLE, mandatory = true)
                )
            ),
            FieldDefinition(
                key = "overseasPensionContributions",
                type = DataType.STRUCT,
                children = listOf(
                    FieldDefinition("overseasSchemeProvider", DataType.LIST, mandatory = true, children = providerFields),
                    FieldDefinition("shortServiceRefund", DataType.DOUBLE, mandatory = true),
                    FieldDefinition("shortServiceRefundTaxPaid", DataType.DOUBLE, mandatory = true)
                )
            )
        )
    }

    /**
     * Builds the field definitions for **pension relief** data such as
     * regular contributions, one-off payments, and retirement annuities.
     */
    private fun pensionReliefFields(): List<FieldDefinition> = listOf(
        FieldDefinition("submittedOn", DataType.STRING),
        FieldDefinition(
            key = "pensionReliefs",
            type = DataType.STRUCT,
            mandatory = true,
            children = listOf(
                FieldDefinition("regularPensionContributions", DataType.DOUBLE),
                FieldDefinition("oneOffPensionContributionsPaid", DataType.DOUBLE),
                FieldDefinition("retirementAnnuityPayments", DataType.DOUBLE),
                FieldDefinition("paymentToEmployersSchemeNoTaxRelief", DataType.DOUBLE),
                FieldDefinition("overseasPensionSchemeContributions", DataType.DOUBLE)
            )
        )
    )

    /**
     * Builds the field definitions for **Gift data** such as
     * gift aid payments and gifts of land, buildings, shares or securities.
     */
    private fun giftFields(): List<FieldDefinition> = listOf(
        FieldDefinition(
            key = "giftAidPayments",
            type = DataType.STRUCT,
            children = listOf(
                FieldDefinition("totalAmount", DataType.DOUBLE),
                FieldDefinition("oneOffAmount", DataType.DOUBLE),
                FieldDefinition("amountTreatedAsPreviousTaxYear", DataType.DOUBLE),
                FieldDefinition("amountTreatedAsSpecifiedTaxYear", DataType.DOUBLE)
            )
        ),
        FieldDefinition(
            key = "gifts",
            type = DataType.STRUCT,
            children = listOf(
                FieldDefinition("landAndBuildings", DataType.DOUBLE),
                FieldDefinition("sharesOrSecurities", DataType.DOUBLE)
            )
        )
    )

    /**
     * Builds the field definitions for various types of **investment data**
     * such as VCT, EIS, community and seed enterprise investments.
     */
    private fun investmentFields(): List<FieldDefinition> {
        // Inside the class, "{" and "}" are literal members and not a quantifier. The hyphen is
        // escaped, so it is literal and does not form a range, and "^" is literal because it is
        // not first. The class also allows the Latin range U+00C0 to U+02FF, U+2019 (right single
        // quote), the ASCII apostrophe, space and _&`():. characters. The length is 1 to 90.
        val idPattern = "^[0-9a-zA-Z{\u00c0-\u02ff\u2019}\\- _&`():.'^]{1,90}$"
        // This differs from idPattern only in dropping U+2019 and in its length limit of 1 to 105.
        // A name written with a curly apostrophe, such as "O’Brien", therefore fails here,
        // although the same text passes idPattern.
        val namePattern = "^[0-9a-zA-Z{\u00c0-\u02ff'}\\- _&`():.'^]{1,105}$"
        // The reference is optional only for VCT entries and mandatory in the other three lists.
        // Seed enterprise entries use the key "companyName" where the others use "name".
        return listOf(
            FieldDefinition("submittedOn", DataType.STRING),
            FieldDefinition(
                key = "vctSubscription",
                type = DataType.LIST,
                label = "VCT Subscription",
                children = listOf(
                    FieldDefinition("uniqueInvestmentRef", DataType.STRING, pattern = idPattern, mandatory = false),
                    FieldDefinition("name", DataType.STRING, pattern = namePattern, mandatory = true),
                    FieldDefinition("dateOfInvestment", DataType.DATE, mandatory = true),
                    FieldDefinition("amountInvested", DataType.DOUBLE),
                    FieldDefinition("reliefClaimed", DataType.DOUBLE, mandatory = true)
                )
            ),
            FieldDefinition(
                key = "eisSubscription",
                type = DataType.LIST,
                label = "EIS Subscription",
                children = listOf(
                    FieldDefinition("uniqueInvestmentRef", DataType.STRING, pattern = idPattern, mandatory = true),
                    FieldDefinition("name", DataType.STRING, pattern = namePattern, mandatory = true),
                    FieldDefinition("knowledgeIntensive", DataType.BOOLEAN, mandatory = true),
                    FieldDefinition("dateOfInvestment", DataType.DATE, mandatory = true),
                    FieldDefinition("amountInvested", DataType.DOUBLE),
                    FieldDefinition("reliefClaimed", DataType.DOUBLE, mandatory = true)
                )
            ),
            FieldDefinition(
                key = "communityInvestment",
                type = DataType.LIST,
                children = listOf(
                    FieldDefinition("uniqueInvestmentRef", DataType.STRING, pattern = idPattern, mandatory = true),
                    FieldDefinition("name", DataType.STRING, pattern = namePattern, mandatory = false),
                    FieldDefinition("dateOfInvestment", DataType.DATE),
                    FieldDefinition("amountInvested", DataType.DOUBLE),
                    FieldDefinition("reliefClaimed", DataType.DOUBLE, mandatory = true)
                )
            ),
            FieldDefinition(
                key = "seedEnterpriseInvestment",
                type = DataType.LIST,
                children = listOf(
                    FieldDefinition("uniqueInvestmentRef", DataType.STRING, pattern = idPattern, mandatory = true),
                    FieldDefinition("companyName", DataType.STRING, pattern = namePattern, mandatory = true),
                    FieldDefinition("dateOfInvestment", DataType.DATE, mandatory = true),
                    FieldDefinition("amountInvested", DataType.DOUBLE),
                    FieldDefinition("reliefClaimed", DataType.DOUBLE, mandatory = true)
                )
            )
        )
    }

    /**
     * Builds the field definitions for income or tax **deductions**
     * such as loan interest, maintenance payments, and trade losses.
     */
    private fun deductionFields(): List<FieldDefinition> {
        // This is the same text as idPattern in investmentFields, but it is a separate copy, so
        // editing one does not change the other. It also validates natureOfTrade.
        val refPattern = "^[0-9a-zA-Z{\u00c0-\u02ff\u2019}\\- _&`():.'^]{1,90}$"
        // Unlike the investment name pattern, any character is accepted here, and only the length
        // (1 to 105) is checked.
        val namePattern = "^.{1,105}$"
        // The STRUCT sections hold a single entry each, and the LIST sections (maintenance
        // payments, post-cessation losses and qualifying loan interest) hold repeated entries. In
        // every section the reference is optional while the money field is mandatory.
        return listOf(
            FieldDefinition("submittedOn", DataType.STRING),
            FieldDefinition(
                key = "nonDeductibleLoanInterest",
                type = DataType.STRUCT,
                children = listOf(
                    FieldDefinition("customerReference", DataType.STRING, pattern = refPattern, mandatory = false),
                    FieldDefinition("reliefClaimed", DataType.DOUBLE, mandatory = true)
                )
            ),
            FieldDefinition(
                key = "payrollGiving",
                type = DataType.STRUCT,
                children = listOf(
                    FieldDefinition("customerReference", DataType.STRING, pattern = refPattern, mandatory = false),
                    FieldDefinition("reliefClaimed", DataType.DOUBLE, mandatory = true)
                )
            ),
            FieldDefinition(
                key = "qualifyingDistributionRedemptionOfSharesAndSecurities",
                type = DataType.STRUCT,
                children = listOf(
                    FieldDefinition("customerReference", DataType.STRING, pattern = refPattern, mandatory = false),
                    FieldDefinition("amount", DataType.DOUBLE, mandatory = true)
                )
            ),
            FieldDefinition(
                key = "maintenancePayments",
                type = DataType.LIST,
                children = listOf(
                    FieldDefinition("customerReference", DataType.STRING, pattern = refPattern, mandatory = false),
                    FieldDefinition("exSpouseName", DataType.STRING, pattern = namePattern, mandatory = false),
                    FieldDefinition("exSpouseDateOfBirth", DataType.DATE),
                    FieldDefinition("amount", DataType.DOUBLE, mandatory = true)
                )
            ),
            FieldDefinition(
                key = "postCessationTradeReliefAndCertainOtherLosses",
                type = DataType.LIST,
                children = listOf(
                    FieldDefinition("customerReference", DataType.STRING, pattern = refPattern, mandatory = false),
                    FieldDefinition("businessName", DataType.STRING, pattern = namePattern, mandatory = false),
                    FieldDefinition("dateBusinessCeased", DataType.DATE),
                    FieldDefinition("natureOfTrade", DataType.STRING, pattern = refPattern, mandatory = false),
                    FieldDefinition("incomeSource", DataType.STRING, pattern = namePattern, mandatory = false),
                    FieldDefinition("amount", DataType.DOUBLE, mandatory = true)
                )
            ),
            FieldDefinition(
                key = "annualPaymentsMade",
                type = DataType.STRUCT,
                children = listOf(
                    FieldDefinition("customerReference", DataType.STRING, pattern = refPattern, mandatory = false),
                    FieldDefinition("reliefClaimed", DataType.DOUBLE, mandatory = true)
                )
            ),
            FieldDefinition(
                key = "qualifyingLoanInterestPayments",
                type = DataType.LIST,
                children = listOf(
                    FieldDefinition("customerReference", DataType.STRING, pattern = refPattern, mandatory = false),
                    FieldDefinition("lenderName", DataType.STRING, pattern = namePattern, mandatory = false),
                    FieldDefinition("reliefClaimed", DataType.DOUBLE, mandatory = true)
                )
            )
        )
    }

    /**
     * Builds the field definitions for **foreign income and tax credit relief**
     * such as foreign tax credits and unclaimed reliefs.
     */
    private fun foreignIncomeFields(): List<FieldDefinition> = listOf(
        FieldDefinition("submittedOn", DataType.STRING),
        FieldDefinition(
            key = "foreignTaxCreditRelief",
            type = DataType.STRUCT,
            children = listOf(
                FieldDefinition("amount", DataType.DOUBLE, mandatory = true)
            )
        ),
        FieldDefinition(
            key = "foreignIncomeTaxCreditRelief",
            type = DataType.LIST,
            children = listOf(
                FieldDefinition("countryCode", DataType.STRING, pattern = "^[A-Z]{3}$", mandatory = true),
                FieldDefinition("foreignTaxPaid", DataType.DOUBLE),
                FieldDefinition("taxableAmount", DataType.DOUBLE, mandatory = true),
                FieldDefinition("employmentLumpSum", DataType.BOOLEAN, mandatory = true)
            )
        ),
        FieldDefinition(
            key = "foreignTaxForFtcrNotClaimed",
            type = DataType.STRUCT,
            label = "Foreign Tax For FTCR Not Claimed",
            children = listOf(
                FieldDefinition("amount", DataType.DOUBLE, mandatory = true)
            )
        )
    )

    /**
     * Builds the field definitions for **spouse or civil partner details**.
     */
    private fun spouseFields(): List<FieldDefinition> {
        // Only the first two characters are restricted: a lookahead rejects the prefixes BG, GB,
        // KN, NK, NT, TN and ZZ, a first letter of D, F, I, Q, U or V, and a second letter of D,
        // F, I, O, Q, U or V. Six digits and a suffix letter from A to D must follow. For example
        // "AB123456C" matches, while "GB123456A" (banned pair), "AO123456A" (O second) and
        // "AB123456E" (suffix past D) do not. Only upper case is accepted, and spaces are not, so
        // "AB 12 34 56 C" fails.
        val ninoPattern = "^((?!(BG|GB|KN|NK|NT|TN|ZZ)|(D|F|I|Q|U|V)[A-Z]|[A-Z](D|F|I|O|Q|U|V))[A-Z]{2})[0-9]{6}[A-D]$"
        // The lookahead requires at least one non-whitespace character, so a value of only spaces
        // fails even though its length is within 1 to 35.
        val namePattern = "^(?=.*\\S).{1,35}$"
        // First name and surname share one pattern, but only the surname is mandatory.
        return listOf(
            FieldDefinition("spouseOrCivilPartnerNino", DataType.STRING, pattern = ninoPattern, mandatory = true, label = "Spouse Or Civil Partner NINO"),
            FieldDefinition("spouseOrCivilPartnerFirstName", DataType.STRING, pattern = namePattern, mandatory = false),
            FieldDefinition("spouseOrCivilPartnerSurname", DataType.STRING, pattern = namePattern, mandatory = true),
            FieldDefinition("spouseOrCivilPartnerDateOfBirth", DataType.DATE)
        )
    }

    /**
     * Builds the field definitions for **tax avoidance** and **Class 2 NICs** information.
     */
    private fun taxAvoidanceFields(): List<FieldDefinition> = listOf(
        FieldDefinition("submittedOn", DataType.STRING),
        FieldDefinition(
            "taxAvoidance", DataType.LIST, children = listOf(
                FieldDefinition("srn", DataType.STRING, pattern = "^[0-9]{8}$", mandatory = true, label = "SRN"),
                FieldDefinition("taxYear", DataType.STRING, pattern = "^[0-9]{4}-[0-9]{2}$", mandatory = true)
            )
        ),
        FieldDefinition(
            "class2Nics", DataType.STRUCT, label = "Class 2 NICs", children = listOf(
                FieldDefinition("class2VoluntaryContributions", DataType.BOOLEAN, mandatory = false, label = "Class 2 Voluntary Contributions")
            )
        )
    )

    /**
     * Builds the field definitions for **child benefit** details.
     */
    private fun childBenefitFields(): List<FieldDefinition> = listOf(
        FieldDefinition("submittedOn", DataType.STRING),
        FieldDefinition("amountOfChildBenefitReceived", DataType.DOUBLE, mandatory = true),
        // Bounds are (value, inclusive) pairs
        FieldDefinition("numberOfChildren", DataType.DOUBLE, null, true, 1.0 to true, 99.0 to true),
        FieldDefinition("dateCeased", DataType.DATE)
    )

    /**
     * Builds the field definitions for **winter fuel payment** details.
     */
    private fun winterFuelPaymentFields(): List<FieldDefinition> = listOf(
        FieldDefinition("submittedOn", DataType.STRING),
        FieldDefinition("source", DataType.STRING),
        FieldDefinition("winterFuelPayment", DataType.DOUBLE, mandatory = true)
    )

}
