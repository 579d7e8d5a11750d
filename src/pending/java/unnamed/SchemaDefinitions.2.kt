package unnamed

import uk.co.norviria.pcmtd.data.DataType

/**
 * Field schemas for employment income, pensions from abroad, foreign earnings, savings and
 * investments, other income and seafarers.
 */
object SchemaDefinitions {

    /**
     * Every benefitsInKind key becomes an optional DOUBLE field, in the order listed here. Adding
     * a benefit only needs a new key in this list. offPayrollWorker and pay are required, and
     * deductions and its studentLoans amounts are optional.
     */
    private fun employmentIncomeFields2(): List<FieldDefinition> = listOf(
        FieldDefinition("offPayrollWorker", DataType.BOOLEAN, required = true),
        FieldDefinition(
            "pay", DataType.STRUCT, required = true,
            children = listOf(
                FieldDefinition("taxablePayToDate", DataType.DOUBLE, required = true),
                FieldDefinition("totalTaxToDate", DataType.DOUBLE, required = true)
            )
        ),
        FieldDefinition(
            "deductions", DataType.STRUCT,
            children = listOf(
                FieldDefinition(
                    "studentLoans", DataType.STRUCT,
                    children = listOf(
                        FieldDefinition("uglDeductionAmount", DataType.DOUBLE),
                        FieldDefinition("pglDeductionAmount", DataType.DOUBLE)
                    )
                )
            )
        ),
        FieldDefinition(
            "benefitsInKind", DataType.STRUCT,
            children = listOf(
                "accommodation",
                "assets",
                "assetTransfer",
                "beneficialLoan",
                "car",
                "carFuel",
                "educationalServices",
                "entertaining",
                "expenses",
                "medicalInsurance",
                "telephone",
                "service",
                "taxableExpenses",
                "van",
                "vanFuel",
                "mileage",
                "nonQualifyingRelocationExpenses",
                "nurseryPlaces",
                "otherItems",
                "paymentsOnEmployeesBehalf",
                "personalIncidentalExpenses",
                "qualifyingRelocationExpenses",
                "employerProvidedProfessionalSubscriptions",
                "employerProvidedServices",
                "incomeTaxPaidByDirector",
                "travelAndSubsistence",
                "vouchersAndCreditCards",
                "nonCash"
            ).map { key ->
                FieldDefinition(key, DataType.DOUBLE)
            }
        )
    )

    private fun pensionsFromAbroadFields(): List<FieldDefinition> = listOf(
        FieldDefinition(
            "foreignPensions", DataType.LIST,
            children = listOf(
                FieldDefinition("countryCode", DataType.STRING, "^[A-Z]{3}$", true),
                FieldDefinition("amountBeforeTax", DataType.DOUBLE),
                FieldDefinition("taxTakenOff", DataType.DOUBLE),
                FieldDefinition("specialWithholdingTax", DataType.DOUBLE),
                FieldDefinition("foreignTaxCreditRelief", DataType.BOOLEAN),
                FieldDefinition("taxableAmount", DataType.DOUBLE, required = true)
            )
        ),
        FieldDefinition(
            "overseasPensionContributions", DataType.LIST,
            children = listOf(
                FieldDefinition("customerReference", DataType.STRING, "^[0-9a-zA-Z{\u00C0-\u02FF'}\\- _&`():.'^]{1,90}$"),
                FieldDefinition("exemptEmployersPensionContribs", DataType.DOUBLE, required = true),
                FieldDefinition("migrantMemReliefQopsRefNo", DataType.STRING, "^[0-9a-zA-Z{\u00C0-\u02FF'}\\- _&`():.'^]{1,90}$"),
                FieldDefinition("dblTaxationRelief", DataType.DOUBLE),
                FieldDefinition("dblTaxationCountryCode", DataType.STRING, "^[A-Z]{3}$"),
                FieldDefinition("dblTaxationArticle", DataType.STRING, "^[0-9a-zA-Z{\u00C0-\u02FF'}\\- _&`():.'^]{1,90}$"),
                FieldDefinition("dblTaxationTreaty", DataType.STRING, "^[0-9a-zA-Z{\u00C0-\u02FF'}\\- _&`():.'^]{1,90}$"),
                FieldDefinition("sf74reference", DataType.STRING, "^[0-9a-zA-Z{\u00C0-\u02FF'}\\- _&`():.'^]{1,90}$")
            )
        )
    )

    /**
     * foreignEarnings is a single struct, while unremittableForeignIncome is a list of entries
     * that each need a countryCode and an amountInForeignCurrency.
     */
    private fun foreignEarningsFields(): List<FieldDefinition> = listOf(
        FieldDefinition(
            "foreignEarnings", DataType.STRUCT,
            children = listOf(
                FieldDefinition("customerReference", DataType.STRING, "^[0-9a-zA-Z{\u00C0-\u02FF'}\\- _&`():.'^]{1,90}$"),
                FieldDefinition("earningsNotTaxableUK", DataType.DOUBLE, required = true)
            )
        ),
        FieldDefinition(
            "unremittableForeignIncome", DataType.LIST,
            children = listOf(
                FieldDefinition("countryCode", DataType.STRING, "^[A-Z]{3}$", true),
                FieldDefinition("amountInForeignCurrency", DataType.DOUBLE, required = true),
                FieldDefinition("amountTaxPaid", DataType.DOUBLE)
            )
        )
    )

    /**
     * lifeInsurance, capitalRedemption and lifeAnnuity all get their children from
     * capitalGainsFields with the same refPattern, so all three share one item shape. voidedIsa
     * and foreign use the same reference pattern.
     */
    private fun savingsAndInvestmentFields(): List<FieldDefinition> {
        val refPattern = "^[0-9a-zA-Z{\u00C0-\u02FF\u2019}\\- _&`():.'^]{1,90}$"
        return listOf(
            FieldDefinition("submittedOn", DataType.STRING),
            FieldDefinition("lifeInsurance", DataType.LIST, children = capitalGainsFields(refPattern)),
            FieldDefinition("capitalRedemption", DataType.LIST, children = capitalGainsFields(refPattern)),
            FieldDefinition("lifeAnnuity", DataType.LIST, children = capitalGainsFields(refPattern)),
            FieldDefinition(
                "voidedIsa", DataType.LIST, label = "Voided ISA",
                children = listOf(
                    customerReferenceField(refPattern),
                    eventField(refPattern),
                    FieldDefinition("taxPaidAmount", DataType.DOUBLE),
                    gainAmountField(),
                    boundedDoubleField("yearsHeld"),
                    boundedDoubleField("yearsHeldSinceLastGain")
                )
            ),
            FieldDefinition(
                "foreign", DataType.LIST,
                children = listOf(
                    customerReferenceField(refPattern),
                    gainAmountField(),
                    FieldDefinition("taxPaidAmount", DataType.DOUBLE),
                    boundedDoubleField("yearsHeld")
                )
            )
        )
    }

    /**
     * taxYearIncomeToBeTaxed takes four digits, a hyphen, then two digits. incomeSource and
     * nameOfShip accept any 1 to 105 characters except line breaks. Each additionalIncome entry
     * comes from structSpec under its own key.
     */
    private fun otherIncomeFields(): List<FieldDefinition> {
        val refPattern = "^[0-9a-zA-Z{\u00C0-\u02FF\u2019}\\- _&`():.'^]{1,90}$"
        // After Kotlin unescapes the string, the regex sees \\ and takes it as a single literal
        // backslash, so backslash and '/' are both allowed. Length runs from 1 to 105.
        val businessNamePattern = "^[A-Za-z0-9 \\-,.&'\\\\/]{1,105}$"
        // This uses the same characters as businessNamePattern but allows only 2 to 35 of them, so
        // a single-character description fails.
        val businessDescriptionPattern = "^[A-Za-z0-9 \\-,.&'\\\\/]{2,35}$"
        // The lookahead needs at least one non-space character, so a string of only spaces fails
        // even though the class allows spaces. The run \\\\\\- reaches the regex as an escaped
        // backslash and an escaped hyphen, so both count as literal characters. Length runs from 1
        // to 100.
        val assetTypePattern = "^(?=.*\\S+)[0-9A-Za-z\u00C0-\u02FF\u2019\\\\\\- _&`():.'^]{1,100}$"
        // Each call builds a new list from the patterns above, so the caller's copy is never
        // shared with another call.
        return listOf(
            FieldDefinition("submittedOn", DataType.STRING),
            FieldDefinition(
                "postCessationReceipts", DataType.LIST,
                children = listOf(
                    FieldDefinition("customerReference", DataType.STRING, refPattern),
                    FieldDefinition("businessName", DataType.STRING, businessNamePattern),
                    FieldDefinition("dateBusinessCeased", DataType.DATE),
                    FieldDefinition("businessDescription", DataType.STRING, businessDescriptionPattern),
                    FieldDefinition("incomeSource", DataType.STRING, "^.{1,105}$"),
                    FieldDefinition("amount", DataType.DOUBLE, required = true),
                    FieldDefinition("taxYearIncomeToBeTaxed", DataType.STRING, "^[0-9]{4}-[0-9]{2}$", true)
                )
            ),
            FieldDefinition(
                "allOtherIncomeReceivedWhilstAbroad", DataType.LIST,
                children = listOf(
                    FieldDefinition("countryCode", DataType.STRING, "^[A-Z]{3}$", true),
                    FieldDefinition("amountBeforeTax", DataType.DOUBLE),
                    FieldDefinition("taxTakenOff", DataType.DOUBLE),
                    FieldDefinition("specialWithholdingTax", DataType.DOUBLE),
                    FieldDefinition("foreignTaxCreditRelief", DataType.BOOLEAN),
                    FieldDefinition("taxableAmount", DataType.DOUBLE, required = true),
                    FieldDefinition("residentialFinancialCostAmount", DataType.DOUBLE),
                    FieldDefinition("broughtFwdResidentialFinancialCostAmount", DataType.DOUBLE)
                )
            ),
            FieldDefinition(
                "overseasIncomeAndGains", DataType.STRUCT,
                children = listOf(FieldDefinition("gainAmount", DataType.DOUBLE, required = true))
            ),
            FieldDefinition(
                "chargeableForeignBenefitsAndGifts", DataType.STRUCT,
                children = listOf(
                    FieldDefinition("transactionBenefit", DataType.DOUBLE),
                    FieldDefinition("protectedForeignIncomeSourceBenefit", DataType.DOUBLE),
                    FieldDefinition("protectedForeignIncomeOnwardGift", DataType.DOUBLE),
                    FieldDefinition("benefitReceivedAsASettler", DataType.DOUBLE),
                    FieldDefinition("onwardGiftReceivedAsASettler", DataType.DOUBLE)
                )
            ),
            FieldDefinition(
                "omittedForeignIncome", DataType.STRUCT,
                children = listOf(FieldDefinition("amount", DataType.DOUBLE, required = true))
            ),
            FieldDefinition(
                "benefitFromPreOwnedAssets", DataType.LIST,
                children = listOf(
                    FieldDefinition("typeOfAsset", DataType.STRING, assetTypePattern, true),
                    FieldDefinition("amountOfBenefit", DataType.DOUBLE, required = true)
                )
            ),
            FieldDefinition(
                "additionalIncome", DataType.STRUCT,
                children = listOf(
                    structSpec("propertyIncomeDistributions"),
                    structSpec("personalInsuranceBenefits"),
                    structSpec("incomeFromUnauthorisedUnitTrust"),
                    structSpec("profitsFromCertificateOfDeposit"),
                    structSpec("nonCashBenefitsFromFormerEmployer"),
                    structSpec("authorisedPaymentsFromOverseasPensionScheme"),
                    structSpec("taxableAnnualPayments"),
                    structSpec("miscellaneousIncome")
                )
            )
        )
    }

    /**
     * Each seafarers entry requires the amount, the ship name and both dates. submittedOn is an
     * optional string, as in the savings and other-income sections.
     */
    private fun seafarersFields(): List<FieldDefinition> = listOf(
        FieldDefinition("submittedOn", DataType.STRING),
        FieldDefinition(
            "seafarers", DataType.LIST,
            children = listOf(
                FieldDefinition("customerReference", DataType.STRING, "^[0-9a-zA-Z{\u00C0-\u02FF\u2019}\\- _&`():.'^]{1,90}$"),
                FieldDefinition("amountDeducted", DataType.DOUBLE, required = true),
                FieldDefinition("nameOfShip", DataType.STRING, "^.{1,105}$", true),
                FieldDefinition("fromDate", DataType.DATE, required = true),
                FieldDefinition("toDate", DataType.DATE, required = true)
            )
        )
    )

}
