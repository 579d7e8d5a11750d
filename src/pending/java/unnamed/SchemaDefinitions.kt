package unnamed

import java.util.LinkedHashMap
import uk.co.norviria.pcmtd.data.DataType
import unnamed.ValueMatcher.namesEquivalent

/**
 * Defines the expected schema (data structure and types) for each data section.
 */
object SchemaDefinitions {

    /**
     * LinkedHashMap keeps insertion order, so sectionSchemas iterates in the order the init block
     * adds sections. Putting an existing key again replaces its registry without changing its
     * position.
     */
    private val cache: MutableMap<String, ValueMapRegistry> = LinkedHashMap()

    /**
     * Kotlin runs property initializers and init blocks in the order they appear, so this block
     * must stay above knownFieldNames. That initializer reads cache once; if this block ran after
     * it, the set would be built from an empty map.
     */
    init {
        cache["InternalData"] = buildRegistry(internalDataFields())
        cache["SelfEmploymentPeriod"] = buildRegistry(selfEmploymentPeriodFields())
        cache["SEAnnualAllowAndAdjust"] = buildRegistry(seAnnualAllowAndAdjustFields())
        cache["LossesAndClaims"] = buildRegistry(lossesAndClaimsFields())
        cache["TaxLiabilityAdjustments"] = buildRegistry(taxLiabilityAdjustmentsFields())
        cache["BSAdjustableSummaries"] = buildRegistry(bsAdjustableSummariesFields())
        cache["BusinessIncomeSourceSummary"] = buildRegistry(businessIncomeSourceSummaryFields())
        cache["SEBSAdjustments"] = buildRegistry(seBsAdjustmentsFields())
        cache["SEBSAdjustableSummary"] = buildRegistry(seBsAdjustableSummaryFields())
        cache["UkPropertyPeriod"] = buildRegistry(ukPropertyPeriodFields())
        cache["UkPropertyAllowAndAdjust"] = buildRegistry(ukPropertyAllowAndAdjustFields())
        cache["UKPBSAdjustments"] = buildRegistry(ukpBsAdjustmentsFields())
        cache["UKPBSAdjustableSummary"] = buildRegistry(ukpBsAdjustableSummaryFields())
        cache["ForeignPropertyPeriod"] = buildRegistry(foreignPropertyPeriodFields())
        cache["ForeignPropertyDetails"] = buildRegistry(foreignPropertyDetailsFields())
        cache["FPropertyAllowAndAdjust"] = buildRegistry(fPropertyAllowAndAdjustFields())
        cache["FPBSAdjustments"] = buildRegistry(fpBsAdjustmentsFields())
        cache["FPBSAdjustableSummary"] = buildRegistry(fpBsAdjustableSummaryFields())
        cache["UkSavingsAccounts"] = buildRegistry(ukSavingsAccountFields())
        cache["OtherSavings"] = buildRegistry(otherSavingsFields())
        cache["UkDividendsIncome"] = buildRegistry(ukDividendsFields())
        // This uses the same field list that employmentDetailsFields nests under
        // "directorshipAndDividendInformation".
        cache["DirectorshipAndDividendInformation"] = buildRegistry(directorshipFields())
        cache["ForeignDividendsIncome"] = buildRegistry(foreignDividendsFields())
        cache["StateBenefitAmendments"] = buildRegistry(stateBenefitAmendmentFields())
        cache["EmploymentIncome"] = buildRegistry(employmentIncomeFields())
        // This uses the same field list that employmentDetailsFields nests under "employment".
        cache["EmploymentFinancialDetails"] = buildRegistry(employmentIncomeFields2())
        // This uses the same field list that employmentIncomeFields nests under
        // "otherEmploymentIncome".
        cache["OtherEmploymentIncome"] = buildRegistry(buildEmploymentSchema())
        cache["EmploymentExpenses"] = buildRegistry(employmentExpensesFields())
        cache["OtherExpensesClaims"] = buildRegistry(otherExpensesClaimsFields())
        cache["ForeignPensionIncome"] = buildRegistry(foreignPensionIncomeFields())
        cache["ForeignIncome"] = buildRegistry(foreignIncomeFields())
        cache["InsurancePoliciesIncome"] = buildRegistry(insurancePoliciesIncomeFields())
        cache["OtherIncome"] = buildRegistry(otherIncomeFields())
        cache["OtherDeductions"] = buildRegistry(otherDeductionsFields())
        cache["PensionCharges"] = buildRegistry(pensionChargesFields())
        cache["PensionReliefs"] = buildRegistry(pensionReliefsFields())
        cache["CharitableGiving"] = buildRegistry(charitableGivingFields())
        cache["InvestmentReliefs"] = buildRegistry(investmentReliefsFields())
        cache["OtherReliefs"] = buildRegistry(otherReliefsFields())
        cache["ForeignReliefs"] = buildRegistry(foreignReliefsFields())
        cache["MarriageAllowance"] = buildRegistry(marriageAllowanceFields())
        cache["Disclosures"] = buildRegistry(disclosuresFields())
        cache["HighIncomeChildBenefit"] = buildRegistry(highIncomeChildBenefitFields())
        cache["WinterFuelPaymentCharges"] = buildRegistry(winterFuelPaymentChargesFields())
        cache["OtherCapitalGains"] = buildRegistry(otherCapitalGainsFields())
        cache["ResidentialPropertyDisposalsNonPPD"] = buildRegistry(residentialPropertyDisposalsNonPpdFields())
        cache["ResidentialPropertyDisposalsNonPPDResponse"] =
            buildRegistry(residentialPropertyDisposalsNonPpdResponseFields())
        cache["ResidentialPropertyDisposalsOverridePPD"] = buildRegistry(residentialPropertyDisposalsOverridePpdFields())
        cache["Partnership"] = buildRegistry(partnershipFields())
        cache["PartnershipIncome"] = buildRegistry(partnershipIncomeFields())
        cache["CISDeductions"] = buildRegistry(cisDeductionsFields())
        cache["CISResponse"] = buildRegistry(cisResponseFields())
        cache["VatReturnDS"] = buildRegistry(vatReturnFields())
        cache["ItsaTestStatusList"] = buildRegistry(itsaTestStatusListFields())
    }

    /**
     * accountName allows 1 to 32 characters from letters, digits, space and the listed symbols,
     * including £. For example, "Joint Saver & Co." matches, while an empty name or a 33-character
     * name fails.
     */
    private fun ukSavingsAccountFields() = listOf(
        FieldDefinition("UKSavingsAccounts", DataType.LIST, children = listOf(
            FieldDefinition("accountName", DataType.STRING, mandatory = true,
                pattern = "^[A-Za-z0-9 &'()*,./@£-]{1,32}$"),
            FieldDefinition("taxedUkInterest", DataType.DOUBLE),
            FieldDefinition("untaxedUkInterest", DataType.DOUBLE)
        ))
    )

    /**
     * countryCode must be exactly three uppercase letters, so "FRA" matches and "fr" or "Fra"
     * fail. The same rule is repeated in each foreign list below.
     */
    private fun otherSavingsFields() = listOf(
        FieldDefinition("submittedOn", DataType.STRING),
        FieldDefinition("securities", DataType.STRUCT, children = listOf(
            FieldDefinition("taxTakenOff", DataType.DOUBLE),
            FieldDefinition("grossAmount", DataType.DOUBLE, mandatory = true),
            FieldDefinition("netAmount", DataType.DOUBLE)
        )),
        FieldDefinition("foreignInterest", DataType.LIST, children = listOf(
            FieldDefinition("countryCode", DataType.STRING, mandatory = true, pattern = "^[A-Z]{3}$"),
            FieldDefinition("amountBeforeTax", DataType.DOUBLE),
            FieldDefinition("taxTakenOff", DataType.DOUBLE),
            FieldDefinition("specialWithholdingTax", DataType.DOUBLE),
            FieldDefinition("taxableAmount", DataType.DOUBLE, mandatory = true),
            FieldDefinition("foreignTaxCreditRelief", DataType.BOOLEAN)
        ))
    )

    private fun ukDividendsFields() = listOf(
        FieldDefinition("ukDividends", DataType.DOUBLE),
        FieldDefinition("otherUkDividends", DataType.DOUBLE)
    )

    private fun foreignDividendsFields() = listOf(
        FieldDefinition("submittedOn", DataType.STRING),
        FieldDefinition("foreignDividend", DataType.LIST, children = listOf(
            FieldDefinition("countryCode", DataType.STRING, mandatory = true, pattern = "^[A-Z]{3}$"),
            FieldDefinition("amountBeforeTax", DataType.DOUBLE),
            FieldDefinition("taxTakenOff", DataType.DOUBLE),
            FieldDefinition("specialWithholdingTax", DataType.DOUBLE),
            FieldDefinition("foreignTaxCreditRelief", DataType.BOOLEAN),
            FieldDefinition("taxableAmount", DataType.DOUBLE, mandatory = true)
        )),
        FieldDefinition("dividendIncomeReceivedWhilstAbroad", DataType.LIST, children = listOf(
            FieldDefinition("countryCode", DataType.STRING, mandatory = true, pattern = "^[A-Z]{3}$"),
            FieldDefinition("amountBeforeTax", DataType.DOUBLE),
            FieldDefinition("taxTakenOff", DataType.DOUBLE),
            FieldDefinition("specialWithholdingTax", DataType.DOUBLE),
            FieldDefinition("foreignTaxCreditRelief", DataType.BOOLEAN),
            FieldDefinition("taxableAmount", DataType.DOUBLE, mandatory = true)
        )),
        FieldDefinition("stockDividend", DataType.STRUCT, children = listOf(
            FieldDefinition("customerReference", DataType.STRING,
                pattern = "^[0-9a-zA-Z{\u00c0-\u02ff\u2019}\\- _&`():.'^]{1,90}$"),
            FieldDefinition("grossAmount", DataType.DOUBLE, mandatory = true)
        )),
        FieldDefinition("redeemableShares", DataType.STRUCT, children = listOf(
            FieldDefinition("customerReference", DataType.STRING,
                pattern = "^[0-9a-zA-Z{\u00c0-\u02ff\u2019}\\- _&`():.'^]{1,90}$"),
            FieldDefinition("grossAmount", DataType.DOUBLE, mandatory = true)
        )),
        FieldDefinition("bonusIssuesOfSecurities", DataType.STRUCT, children = listOf(
            FieldDefinition("customerReference", DataType.STRING,
                pattern = "^[0-9a-zA-Z{\u00c0-\u02ff\u2019}\\- _&`():.'^]{1,90}$"),
            FieldDefinition("grossAmount", DataType.DOUBLE, mandatory = true)
        )),
        FieldDefinition("closeCompanyLoansWrittenOff", DataType.STRUCT, children = listOf(
            FieldDefinition("customerReference", DataType.STRING,
                pattern = "^[0-9a-zA-Z{\u00c0-\u02ff\u2019}\\- _&`():.'^]{1,90}$"),
            FieldDefinition("grossAmount", DataType.DOUBLE, mandatory = true)
        ))
    )

    /**
     * Each amendment needs benefitType and startDate. The other fields are optional.
     */
    private fun stateBenefitAmendmentFields() = listOf(
        FieldDefinition("stateBenefitAmendments", DataType.LIST, children = listOf(
            FieldDefinition("benefitType", DataType.STRING, mandatory = true),
            FieldDefinition("startDate", DataType.DATE, mandatory = true),
            FieldDefinition("amendStartDate", DataType.DATE),
            FieldDefinition("endDate", DataType.DATE),
            FieldDefinition("amount", DataType.DOUBLE),
            FieldDefinition("taxPaid", DataType.DOUBLE),
            FieldDefinition("ignore", DataType.BOOLEAN)
        ))
    )

    /**
     * The same builders appear again in the init block under their own keys
     * (EmploymentFinancialDetails, OtherEmploymentIncome, DirectorshipAndDividendInformation). The
     * same fields therefore exist both at top level and nested under amendments or employment, and
     * editing one builder changes every place it is used.
     */
    private fun employmentIncomeFields() = listOf(
        FieldDefinition("amendments", DataType.LIST, children = employmentDetailsFields()),
        FieldDefinition("nonPayeEmploymentIncome", DataType.STRUCT,
            children = nonPayeEmploymentFields()),
        FieldDefinition("otherEmploymentIncome", DataType.STRUCT,
            children = buildEmploymentSchema())
    )

    /**
     * employerRef is three digits, a slash, a non-space character, then up to 9 more characters,
     * so 5 to 14 characters in all. For example, "123/AB456" matches and "123/ AB" does not.
     * employerName must start with a non-whitespace character and is 1 to 74 characters long.
     * payrollId allows 0 to 35 characters from the listed set.
     */
    private fun employmentDetailsFields() = listOf(
        FieldDefinition("employerRef", DataType.STRING,
            pattern = "^[0-9]{3}\\/[^ ].{0,9}$"),
        FieldDefinition("employerName", DataType.STRING, mandatory = true,
            pattern = "^\\S.{0,73}$"),
        FieldDefinition("startDate", DataType.DATE),
        FieldDefinition("cessationDate", DataType.DATE),
        FieldDefinition("payrollId", DataType.STRING,
            pattern = "^[A-Za-z0-9 \\.,\\-\\(\\)/=!\"%&\\*;<>'\\+:\\?#]{0,35}$"),
        FieldDefinition("occupationalPension", DataType.BOOLEAN),
        FieldDefinition("ignore", DataType.BOOLEAN),
        FieldDefinition("employment", DataType.STRUCT,
            children = employmentIncomeFields2()),
        FieldDefinition("studentLoanBenefitsInKind", DataType.STRUCT,
            children = studentLoanBenefitsFields()),
        FieldDefinition("directorshipAndDividendInformation", DataType.STRUCT,
            children = directorshipFields())
    )

    /**
     * This returns the live cache typed as a read-only Map, not a copy. A caller can only change
     * it by casting back to the mutable type.
     */
    val sectionSchemas: Map<String, ValueMapRegistry> get() = cache

    /**
     * All unique field names across all schemas: the last dot-separated
     * segment of each field path, lowercased.
     */
    private val knownFieldNames: Set<String> =
        cache.values
            .flatMap { it.values.keys }
            .map { it.split(".").last().lowercase() }
            .toSet()

    // The name is matched as given against the lowercased set
    fun isKnownField(fieldName: String): Boolean =
        knownFieldNames.contains(fieldName)

    /**
     * These names do not match the cache keys one for one. For example, "savingsIncome" and
     * "otherIncomeSources" have no same-named cache entry, so a new section must be added here as
     * well as to the init block.
     */
    fun isSectionKey(fieldName: String): Boolean {
        return when {
            namesEquivalent("selfEmployment", fieldName) -> true
            namesEquivalent("ukProperty", fieldName) -> true
            namesEquivalent("foreignProperty", fieldName) -> true
            namesEquivalent("vatReturns", fieldName) -> true
            namesEquivalent("taxLiabilityAdjustments", fieldName) -> true
            namesEquivalent("savingsIncome", fieldName) -> true
            namesEquivalent("ukDividendsIncome", fieldName) -> true
            namesEquivalent("foreignDividendsIncome", fieldName) -> true
            namesEquivalent("stateBenefitAmendments", fieldName) -> true
            namesEquivalent("employmentIncome", fieldName) -> true
            namesEquivalent("employmentExpenses", fieldName) -> true
            namesEquivalent("otherExpensesClaims", fieldName) -> true
            namesEquivalent("foreignPensionIncome", fieldName) -> true
            namesEquivalent("foreignIncome", fieldName) -> true
            namesEquivalent("insurancePoliciesIncome", fieldName) -> true
            namesEquivalent("otherIncomeSources", fieldName) -> true
            namesEquivalent("otherDeductions", fieldName) -> true
            namesEquivalent("pensionCharges", fieldName) -> true
            namesEquivalent("pensionReliefs", fieldName) -> true
            namesEquivalent("charitableGiving", fieldName) -> true
            namesEquivalent("investmentReliefs", fieldName) -> true
            namesEquivalent("otherReliefs", fieldName) -> true
            namesEquivalent("foreignReliefs", fieldName) -> true
            namesEquivalent("marriageAllowance", fieldName) -> true
            namesEquivalent("disclosures", fieldName) -> true
            namesEquivalent("highIncomeChildBenefit", fieldName) -> true
            namesEquivalent("winterFuelPaymentCharges", fieldName) -> true
            namesEquivalent("otherCapitalGains", fieldName) -> true
            namesEquivalent("residentialPropertyDisposalsNonPPD", fieldName) -> true
            namesEquivalent("residentialPropertyDisposalsOverridePPD", fieldName) -> true
            namesEquivalent("partnershipIncome", fieldName) -> true
            namesEquivalent("cisDeductions", fieldName) -> true
            else -> false
        }
    }

    /**
     * This is a plain name check delegated to namesEquivalent, kept separate from isSectionKey and
     * isKnownField.
     */
    fun isNiNumber(fieldName: String): Boolean =
        namesEquivalent("NINumber", fieldName)
}
