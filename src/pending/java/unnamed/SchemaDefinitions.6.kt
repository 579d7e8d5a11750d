package unnamed

import uk.co.norviria.pcmtd.data.DataType

/**
 * SchemaDefinitions
 * Hardcoded field schemas. Each entry names a field, its data type, an
 * optional validation regex, whether it is required and, for
 * [DataType.STRUCT] and [DataType.LIST] fields, its child fields.
 */
object SchemaDefinitions {

    /**
     * Builds the employment field tree. The three patterns below are shared by every employerName,
     * employerRef, class and customerReference field in these sections. Changing one value changes
     * every field that uses it.
     */
    private fun buildEmploymentSchema(): List<FieldDefinition> {
        // Matches three digits, a slash, one non-space character, then up to nine more characters
        // of any kind. A match is therefore 5 to 14 characters long. For example "123/AB456"
        // passes, "123/ AB" fails on the space after the slash, and "12/AB" fails on the digit
        // count.
        val employerRefRegexValue = "^[0-9]{3}\\/[^ ].{0,9}$"
        // Accepts 1 to 105 characters: ASCII letters and digits, the range U+00C0 to U+02FF
        // (accented Latin letters such as "é"), and the listed punctuation. Inside the brackets
        // "{" and "}" are literal members of the class, not a repeat count, so they are accepted
        // as characters. An empty string never matches.
        val generalNameRegexValue = "^[0-9a-zA-Z{\u00C0-\u02FF'}\\- _&`():.'^]{1,105}$"
        // Uses the same character class as the general name pattern but is capped at 90
        // characters. A 100-character value that passes as an employerName fails here.
        val descriptionRegexValue = "^[0-9a-zA-Z{\u00C0-\u02FF'}\\- _&`():.'^]{1,90}$"

        // shareOption, sharesAwardedOrReceived and lumpSums are LISTs of repeating records.
        // disability and foreignService are STRUCTs holding a single record. employerRef is marked
        // required only under lumpSums. The schemePlanType patterns are anchored and lowercase, so
        // "EMI" or "emi " never match.
        return listOf(
            // 1. Share option schemes
            FieldDefinition(
                apiKey = "shareOption",
                dataType = DataType.LIST,
                childrenNodes = listOf(
                    FieldDefinition("employerName", DataType.STRING, regexPattern = generalNameRegexValue, required = true),
                    FieldDefinition("employerRef", DataType.STRING, regexPattern = employerRefRegexValue),
                    FieldDefinition("schemePlanType", DataType.STRING, regexPattern = "^(emi|csop|saye|other)$", required = true),
                    FieldDefinition("dateOfOptionGrant", DataType.DATE, required = true),
                    FieldDefinition("dateOfEvent", DataType.DATE, required = true),
                    FieldDefinition("optionNotExercisedButConsiderationReceived", DataType.BOOLEAN),
                    FieldDefinition("amountOfConsiderationReceived", DataType.DOUBLE, required = true),
                    FieldDefinition("noOfSharesAcquired", DataType.DOUBLE, required = true),
                    FieldDefinition("classOfSharesAcquired", DataType.STRING, regexPattern = descriptionRegexValue),
                    FieldDefinition("exercisePrice", DataType.DOUBLE, required = true),
                    FieldDefinition("amountPaidForOption", DataType.DOUBLE, required = true),
                    FieldDefinition("marketValueOfSharesOnExcise", DataType.DOUBLE, required = true),
                    FieldDefinition("profitOnOptionExercised", DataType.DOUBLE, required = true),
                    FieldDefinition("employersNicPaid", DataType.DOUBLE, required = true),
                    FieldDefinition("taxableAmount", DataType.DOUBLE, required = true)
                )
            ),
            // 2. Shares awarded or received (SIP)
            FieldDefinition(
                apiKey = "sharesAwardedOrReceived",
                dataType = DataType.LIST,
                childrenNodes = listOf(
                    FieldDefinition("employerName", DataType.STRING, regexPattern = generalNameRegexValue, required = true),
                    FieldDefinition("employerRef", DataType.STRING, regexPattern = employerRefRegexValue),
                    FieldDefinition("schemePlanType", DataType.STRING, regexPattern = "^(sip|other)$", required = true),
                    FieldDefinition("dateSharesCeasedToBeSubjectToPlan", DataType.DATE, required = true),
                    FieldDefinition("noOfShareSecuritiesAwarded", DataType.DOUBLE, required = true),
                    FieldDefinition("classOfShareAwarded", DataType.STRING, regexPattern = descriptionRegexValue, required = true),
                    FieldDefinition("dateSharesAwarded", DataType.DATE, required = true),
                    FieldDefinition("sharesSubjectToRestrictions", DataType.BOOLEAN, required = true),
                    FieldDefinition("electionEnteredIgnoreRestrictions", DataType.BOOLEAN, required = true),
                    FieldDefinition("actualMarketValueOfSharesOnAward", DataType.DOUBLE, required = true),
                    FieldDefinition("unrestrictedMarketValueOfSharesOnAward", DataType.DOUBLE, required = true),
                    FieldDefinition("amountPaidForSharesOnAward", DataType.DOUBLE, required = true),
                    FieldDefinition("marketValueAfterRestrictionsLifted", DataType.DOUBLE, required = true),
                    FieldDefinition("taxableAmount", DataType.DOUBLE, required = true)
                )
            ),
            // 3. Disability / Foreign Service / Lump Sums
            FieldDefinition(
                apiKey = "disability",
                dataType = DataType.STRUCT,
                childrenNodes = listOf(
                    FieldDefinition("customerReference", DataType.STRING, regexPattern = descriptionRegexValue),
                    FieldDefinition("amountDeducted", DataType.DOUBLE, required = true)
                )
            ),
            FieldDefinition(
                apiKey = "foreignService",
                dataType = DataType.STRUCT,
                childrenNodes = listOf(
                    FieldDefinition("customerReference", DataType.STRING, regexPattern = descriptionRegexValue),
                    FieldDefinition("amountDeducted", DataType.DOUBLE, required = true)
                )
            ),
            FieldDefinition(
                apiKey = "lumpSums",
                dataType = DataType.LIST,
                childrenNodes = listOf(
                    FieldDefinition("employerName", DataType.STRING, regexPattern = generalNameRegexValue, required = true),
                    FieldDefinition("employerRef", DataType.STRING, regexPattern = employerRefRegexValue, required = true),
                    FieldDefinition("taxableLumpSumsAndCertainIncome", DataType.STRUCT, childrenNodes = listOf(
                        FieldDefinition("amount", DataType.DOUBLE, required = true),
                        FieldDefinition("taxPaid", DataType.DOUBLE),
                        FieldDefinition("taxTakenOffInEmployment", DataType.BOOLEAN)
                    )),
                    FieldDefinition("benefitFromEmployerFinancedRetirementScheme", DataType.STRUCT, childrenNodes = listOf(
                        FieldDefinition("amount", DataType.DOUBLE, required = true),
                        FieldDefinition("exemptAmount", DataType.DOUBLE),
                        FieldDefinition("taxPaid", DataType.DOUBLE),
                        FieldDefinition("taxTakenOffInEmployment", DataType.BOOLEAN)
                    )),
                    FieldDefinition("redundancyCompensationPaymentsOverExemption", DataType.STRUCT, childrenNodes = listOf(
                        FieldDefinition("amount", DataType.DOUBLE, required = true),
                        FieldDefinition("taxPaid", DataType.DOUBLE),
                        FieldDefinition("taxTakenOffInEmployment", DataType.BOOLEAN)
                    )),
                    FieldDefinition("redundancyCompensationPaymentsUnderExemption", DataType.STRUCT, childrenNodes = listOf(
                        FieldDefinition("amount", DataType.DOUBLE, required = true)
                    ))
                )
            )
        )
    }

    /**
     * No VAT field carries a pattern or is marked required. Only the DATE and DOUBLE types
     * constrain these values.
     */
    private fun buildVatReturnSchema(): List<FieldDefinition> {
        return listOf(
            FieldDefinition("periodStartDate", DataType.DATE),
            FieldDefinition("periodEndDate", DataType.DATE),
            FieldDefinition("box1VatDueOnSales", DataType.DOUBLE),
            FieldDefinition("box2VatDueOnAcquisitionsNI", DataType.DOUBLE),
            FieldDefinition("box4VatReclaimedOnPurchases", DataType.DOUBLE),
            FieldDefinition("box6TotalValueOfSales", DataType.DOUBLE),
            FieldDefinition("box7TotalValueOfPurchases", DataType.DOUBLE),
            FieldDefinition("box8EUSalesNIOnly", DataType.DOUBLE),
            FieldDefinition("box9EUAcquisitionsNIOnly", DataType.DOUBLE)
        )
    }

    /**
     * Most entries are SECTION_HEADING keys with no children. cumulativePeriodEnding, NINumber and
     * tradingName are plain STRING values mixed into the same list, and no pattern is attached to
     * any of them.
     */
    private fun buildSectionHeadingSchema(): List<FieldDefinition> {
        return listOf(
            // --- Section headings ---
            FieldDefinition("selfEmployment", DataType.SECTION_HEADING),
            FieldDefinition("ukProperty", DataType.SECTION_HEADING),
            FieldDefinition("foreignProperty", DataType.SECTION_HEADING),
            FieldDefinition("cumulativePeriodEnding", DataType.STRING),
            FieldDefinition("quarterlyUpdates", DataType.SECTION_HEADING),
            FieldDefinition("annualSummary", DataType.SECTION_HEADING),
            FieldDefinition("lossesandclaims", DataType.SECTION_HEADING),
            FieldDefinition("businessSourceAdjustableSummary", DataType.SECTION_HEADING),
            FieldDefinition("vatReturns", DataType.SECTION_HEADING),
            FieldDefinition("taxLiabilityAdjustments", DataType.SECTION_HEADING),
            FieldDefinition("savingsIncome", DataType.SECTION_HEADING),
            FieldDefinition("ukDividendsIncome", DataType.SECTION_HEADING),
            FieldDefinition("foreignDividendsIncome", DataType.SECTION_HEADING),
            FieldDefinition("stateBenefitAmendments", DataType.SECTION_HEADING),
            FieldDefinition("employmentIncome", DataType.SECTION_HEADING),
            FieldDefinition("employmentExpenses", DataType.SECTION_HEADING),
            FieldDefinition("otherExpensesClaims", DataType.SECTION_HEADING),
            FieldDefinition("foreignPensionIncome", DataType.SECTION_HEADING),
            FieldDefinition("foreignIncome", DataType.SECTION_HEADING),
            FieldDefinition("insurancePoliciesIncome", DataType.SECTION_HEADING),
            FieldDefinition("otherIncomeSources", DataType.SECTION_HEADING),
            FieldDefinition("otherDeductions", DataType.SECTION_HEADING),
            FieldDefinition("pensionCharges", DataType.SECTION_HEADING),
            FieldDefinition("pensionReliefs", DataType.SECTION_HEADING),
            FieldDefinition("charitableGiving", DataType.SECTION_HEADING),
            FieldDefinition("investmentReliefs", DataType.SECTION_HEADING),
            FieldDefinition("otherReliefs", DataType.SECTION_HEADING),
            FieldDefinition("foreignReliefs", DataType.SECTION_HEADING),
            FieldDefinition("marriageAllowance", DataType.SECTION_HEADING),
            FieldDefinition("disclosures", DataType.SECTION_HEADING),
            FieldDefinition("highIncomeChildBenefit", DataType.SECTION_HEADING),
            FieldDefinition("winterFuelPaymentCharges", DataType.SECTION_HEADING),
            FieldDefinition("otherCapitalGains", DataType.SECTION_HEADING),
            FieldDefinition("residentialPropertyDisposalsNonPPD", DataType.SECTION_HEADING),
            FieldDefinition("residentialPropertyDisposalsOverridePPD", DataType.SECTION_HEADING),
            FieldDefinition("partnershipIncome", DataType.SECTION_HEADING),
            FieldDefinition("cisDeductions", DataType.SECTION_HEADING),

            // --- Identification fields ---
            FieldDefinition("NINumber", DataType.STRING),
            FieldDefinition("tradingName", DataType.STRING)
        )
    }

    /**
     * A single LIST of status records. submittedOn is typed STRING rather than DATE. No child
     * carries a pattern or is marked required.
     */
    private fun buildItsaStatusSchema(): List<FieldDefinition> {
        return listOf(
            FieldDefinition("itsaStatusDetails", DataType.LIST, childrenNodes = listOf(
                FieldDefinition("submittedOn", DataType.STRING),
                FieldDefinition("status", DataType.STRING),
                FieldDefinition("statusReason", DataType.STRING),
                FieldDefinition("businessIncome2YearsPrior", DataType.DOUBLE)
            ))
        )
    }

    // Self-employment period summary: dates, income, expenses and disallowable expenses
    private fun buildSelfEmploymentPeriodSchema(): List<FieldDefinition> {
        // Only the two period dates are marked required; no income or expense amount is. Each
        // field in periodDisallowableExpenses repeats a periodExpenses name with a "Disallowable"
        // suffix. consolidatedExpenses is the exception and has no disallowable counterpart.
        return listOf(
            FieldDefinition("periodDates", DataType.STRUCT, childrenNodes = listOf(
                FieldDefinition("periodStartDate", DataType.DATE, required = true),
                FieldDefinition("periodEndDate", DataType.DATE, required = true)
            )),
            FieldDefinition("periodIncome", DataType.STRUCT, childrenNodes = listOf(
                FieldDefinition("turnover", DataType.DOUBLE),
                FieldDefinition("other,otherIncome", DataType.DOUBLE),
                FieldDefinition("taxTakenOffTradingIncome", DataType.DOUBLE)
            )),
            FieldDefinition("periodExpenses", DataType.STRUCT, childrenNodes = listOf(
                FieldDefinition("consolidatedExpenses", DataType.DOUBLE),
                FieldDefinition("costOfGoods", DataType.DOUBLE),
                FieldDefinition("paymentsToSubcontractors", DataType.DOUBLE),
                FieldDefinition("wagesAndStaffCosts", DataType.DOUBLE),
                FieldDefinition("carVanTravelExpenses", DataType.DOUBLE),
                FieldDefinition("premisesRunningCosts", DataType.DOUBLE),
                FieldDefinition("maintenanceCosts", DataType.DOUBLE),
                FieldDefinition("adminCosts", DataType.DOUBLE),
                FieldDefinition("businessEntertainmentCosts", DataType.DOUBLE),
                FieldDefinition("advertisingCosts", DataType.DOUBLE),
                FieldDefinition("interestOnBankOtherLoans", DataType.DOUBLE),
                FieldDefinition("financeCharges", DataType.DOUBLE),
                FieldDefinition("irrecoverableDebts", DataType.DOUBLE),
                FieldDefinition("professionalFees", DataType.DOUBLE),
                FieldDefinition("depreciation", DataType.DOUBLE),
                FieldDefinition("otherExpenses", DataType.DOUBLE)
            )),
            FieldDefinition("periodDisallowableExpenses", DataType.STRUCT, childrenNodes = listOf(
                FieldDefinition("costOfGoodsDisallowable", DataType.DOUBLE),
                FieldDefinition("paymentsToSubcontractorsDisallowable", DataType.DOUBLE),
                FieldDefinition("wagesAndStaffCostsDisallowable", DataType.DOUBLE),
                FieldDefinition("carVanTravelExpensesDisallowable", DataType.DOUBLE),
                FieldDefinition("premisesRunningCostsDisallowable", DataType.DOUBLE),
                FieldDefinition("maintenanceCostsDisallowable", DataType.DOUBLE),
                FieldDefinition("adminCostsDisallowable", DataType.DOUBLE),
                FieldDefinition("businessEntertainmentCostsDisallowable", DataType.DOUBLE),
                FieldDefinition("advertisingCostsDisallowable", DataType.DOUBLE),
                FieldDefinition("interestOnBankOtherLoansDisallowable", DataType.DOUBLE),
                FieldDefinition("financeChargesDisallowable", DataType.DOUBLE),
                FieldDefinition("irrecoverableDebtsDisallowable", DataType.DOUBLE),
                FieldDefinition("professionalFeesDisallowable", DataType.DOUBLE),
                FieldDefinition("depreciationDisallowable", DataType.DOUBLE),
                FieldDefinition("otherExpensesDisallowable", DataType.DOUBLE)
            ))
        )
    }
}
