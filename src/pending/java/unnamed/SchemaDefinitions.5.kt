package unnamed

import uk.co.norviria.pcmtd.data.DataType

// Field lists for the partnership, CIS deduction and summary, tips, payrolled benefit,
// directorship, expense and trade union payment schemas.
object SchemaDefinitions {

    /**
     * Builds the partnership schema: partner identity and period first, then one field per income,
     * NIC and tax-paid section, in the order they are returned at the end.
     */
    private fun partnershipFields(): List<FieldSpec> {
        // Each trade entry needs a description of 1 to 30 characters. Inside the profits struct,
        // only shareOfProfitOrLoss, adjustedProfit and shareOfTaxableProfit are marked mandatory.
        val partnershipTrades = FieldSpec(
            "partnershipTrades",
            DataType.LIST,
            fields = listOf(
                FieldSpec("tradeDescription", DataType.STRING, regex = "^.{1,30}$", mandatory = true),
                FieldSpec(
                    "tradingOrProfessionalProfits",
                    DataType.STRUCT,
                    fields = listOf(
                        FieldSpec("shareOfProfitOrLoss", DataType.DOUBLE, mandatory = true),
                        FieldSpec("basisAdjustment", DataType.DOUBLE),
                        FieldSpec("accountingAdjustment", DataType.DOUBLE),
                        FieldSpec("foreignTaxClaimedDeduction", DataType.DOUBLE),
                        FieldSpec("adjustedProfit", DataType.DOUBLE, mandatory = true),
                        FieldSpec("transitionProfitArisingThisYear", DataType.DOUBLE),
                        FieldSpec("lossesBroughtForwardTransitionProfit", DataType.DOUBLE),
                        FieldSpec("lossesBroughtForwardAdjustedProfit", DataType.DOUBLE),
                        FieldSpec("profitAfterBroughtForwardLosses", DataType.DOUBLE),
                        FieldSpec("otherBusinessIncome", DataType.DOUBLE),
                        FieldSpec("shareOfTaxableProfit", DataType.DOUBLE, mandatory = true)
                    )
                ),
                FieldSpec(
                    "tradingOrProfessionalLosses",
                    DataType.STRUCT,
                    fields = listOf(
                        FieldSpec("adjustedLoss", DataType.DOUBLE),
                        FieldSpec("currentYearLossAppliedToGeneralIncome", DataType.DOUBLE),
                        FieldSpec("lossesCarriedBack", DataType.DOUBLE),
                        FieldSpec("carryForwardLosses", DataType.DOUBLE)
                    )
                )
            )
        )

        // Only these three fields have descriptions, since their names carry the abbreviations
        // NICs and Class 4.
        val nationalInsuranceContributions = FieldSpec(
            "nationalInsuranceContributions",
            DataType.STRUCT,
            fields = listOf(
                FieldSpec("voluntaryClass2Nics", DataType.BOOLEAN, description = "Voluntary Class 2 NICs"),
                FieldSpec("class4Exemption", DataType.BOOLEAN, description = "Class 4 Exemption"),
                FieldSpec("adjustmentToProfitsForClass4", DataType.DOUBLE, description = "Adjustment To Profits For Class 4")
            )
        )

        val untaxedSavingsIncome = FieldSpec(
            "untaxedSavingsIncome",
            DataType.STRUCT,
            fields = listOf(
                FieldSpec("shareOfUkUntaxedSavingsIncome", DataType.DOUBLE),
                FieldSpec("untaxedSavingsIncomeAdjustment", DataType.DOUBLE),
                FieldSpec("adjustedUkSavingsIncome", DataType.DOUBLE),
                FieldSpec("shareOfForeignUntaxedSavingsIncome", DataType.DOUBLE),
                FieldSpec("foreignUntaxedSavingsIncomeAdjustment", DataType.DOUBLE),
                FieldSpec("totalForeignTaxTakenOff", DataType.DOUBLE),
                FieldSpec("adjustedForeignSavingsIncome", DataType.DOUBLE),
                FieldSpec("totalUntaxedSavingsIncome", DataType.DOUBLE)
            )
        )

        // Names such as shareOfTaxableProfit, carryForwardLosses and lossesBroughtForward appear
        // in several sections; each copy sits in its own struct's field list.
        val ukPropertyIncome = FieldSpec(
            "ukPropertyIncome",
            DataType.STRUCT,
            fields = listOf(
                FieldSpec("shareOfProfitOrLoss", DataType.DOUBLE),
                FieldSpec("profitOrLossAdjustment", DataType.DOUBLE),
                FieldSpec("lossesBroughtForward", DataType.DOUBLE),
                FieldSpec("currentYearLossAppliedToGeneralIncome", DataType.DOUBLE),
                FieldSpec("carryForwardLosses", DataType.DOUBLE),
                FieldSpec("shareOfTaxableProfit", DataType.DOUBLE),
                FieldSpec("residentialPropertyFinanceCosts", DataType.DOUBLE),
                FieldSpec("residentialPropertyFinanceCostsBroughtForward", DataType.DOUBLE)
            )
        )

        val otherUntaxedUkIncome = FieldSpec(
            "otherUntaxedUkIncome",
            DataType.STRUCT,
            fields = listOf(
                FieldSpec("shareOfOtherUntaxedUkIncome", DataType.DOUBLE),
                FieldSpec("otherUntaxedUkIncomeAdjustment", DataType.DOUBLE),
                FieldSpec("lossesBroughtForward", DataType.DOUBLE),
                FieldSpec("shareOfTaxableProfit", DataType.DOUBLE),
                FieldSpec("shareOfLoss", DataType.DOUBLE),
                FieldSpec("otherUntaxedUkIncomeLossAdjustment", DataType.DOUBLE),
                FieldSpec("carryForwardLosses", DataType.DOUBLE)
            )
        )

        val offshoreFundsIncome = FieldSpec(
            "offshoreFundsIncome",
            DataType.STRUCT,
            fields = listOf(
                FieldSpec("shareOfOffshoreFundsIncome", DataType.DOUBLE),
                FieldSpec("offshoreFundsIncomeAdjustment", DataType.DOUBLE),
                FieldSpec("totalForeignTaxTakenOff", DataType.DOUBLE),
                FieldSpec("shareOfTaxableIncome", DataType.DOUBLE)
            )
        )

        val otherUntaxedForeignIncome = FieldSpec(
            "otherUntaxedForeignIncome",
            DataType.STRUCT,
            fields = listOf(
                FieldSpec("shareOfOtherUntaxedForeignIncome", DataType.DOUBLE),
                FieldSpec("otherUntaxedForeignIncomeAdjustment", DataType.DOUBLE),
                FieldSpec("lossesBroughtForward", DataType.DOUBLE),
                FieldSpec("totalForeignTaxTakenOff", DataType.DOUBLE),
                FieldSpec("shareOfTaxableProfit", DataType.DOUBLE),
                FieldSpec("shareOfLoss", DataType.DOUBLE),
                FieldSpec("otherUntaxedForeignIncomeLossesAdjustment", DataType.DOUBLE),
                FieldSpec("carryForwardLosses", DataType.DOUBLE),
                FieldSpec("residentialPropertyFinanceCosts", DataType.DOUBLE),
                FieldSpec("residentialPropertyFinanceCostsBroughtForward", DataType.DOUBLE)
            )
        )

        // The struct itself is not marked mandatory; only its single field is.
        val totalUntaxedIncomeExcludingSavings = FieldSpec(
            "totalUntaxedIncomeExcludingSavings",
            DataType.STRUCT,
            fields = listOf(
                FieldSpec("shareOfTotalUntaxedIncomeExcludingSavings", DataType.DOUBLE, mandatory = true)
            )
        )

        val taxedIncomeAndDividendIncome = FieldSpec(
            "taxedIncomeAndDividendIncome",
            DataType.STRUCT,
            fields = listOf(
                FieldSpec("shareOfDividendIncome", DataType.DOUBLE),
                FieldSpec("dividendIncomeForeignTaxTakenOff", DataType.DOUBLE),
                FieldSpec("totalDividendIncome", DataType.DOUBLE),
                FieldSpec("shareOfTaxedIncome", DataType.DOUBLE),
                FieldSpec("taxedIncomeForeignTaxTakenOff", DataType.DOUBLE),
                FieldSpec("totalTaxedIncome", DataType.DOUBLE),
                FieldSpec("shareOfOtherTaxedIncome", DataType.DOUBLE),
                FieldSpec("otherTaxedIncomeForeignTaxTakenOff", DataType.DOUBLE)
            )
        )

        // Same shape as totalUntaxedIncomeExcludingSavings: an optional struct whose one field is
        // mandatory.
        val totalTaxedAndUntaxedIncome = FieldSpec(
            "totalTaxedAndUntaxedIncome",
            DataType.STRUCT,
            fields = listOf(
                FieldSpec("shareOfTotalTaxedAndUntaxedIncome", DataType.DOUBLE, mandatory = true)
            )
        )

        val taxPaidAndDeductions = FieldSpec(
            "taxPaidAndDeductions",
            DataType.STRUCT,
            fields = listOf(
                FieldSpec("shareOfIncomeTaxTakenOffPartnershipIncome", DataType.DOUBLE),
                FieldSpec("shareOfCisDeductionsByContractors", DataType.DOUBLE, description = "Share Of CIS Deductions By Contractors"),
                FieldSpec("shareOfTaxTakenOffTradingIncome", DataType.DOUBLE),
                FieldSpec("shareOfTotalTaxTakenOff", DataType.DOUBLE)
            )
        )

        // The UTR must be exactly ten ASCII digits, so "123456789" and "12345678901" both fail.
        // The name allows 1 to 105 of any character except line breaks. No rule ties startDate to
        // endDate.
        return listOf(
            FieldSpec(
                "partnershipUtr",
                DataType.STRING,
                regex = "^[0-9]{10}$",
                mandatory = true,
                description = "Partnership UTR"
            ),
            FieldSpec(
                "partnershipName",
                DataType.STRING,
                regex = "^.{1,105}$",
                mandatory = true
            ),
            FieldSpec("startDate", DataType.DATE),
            FieldSpec("endDate", DataType.DATE),
            FieldSpec("cashBasis", DataType.BOOLEAN),
            partnershipTrades,
            nationalInsuranceContributions,
            untaxedSavingsIncome,
            ukPropertyIncome,
            otherUntaxedUkIncome,
            offshoreFundsIncome,
            otherUntaxedForeignIncome,
            totalUntaxedIncomeExcludingSavings,
            taxedIncomeAndDividendIncome,
            totalTaxedAndUntaxedIncome,
            taxPaidAndDeductions
        )
    }

    private fun cisDeductionFields(): List<FieldSpec> {
        // Plain deductions omit the per-deduction totals and the per-period submission fields.
        return listOf(buildCisDeductions(withSubmissions = false))
    }

    private fun cisSummaryFields(): List<FieldSpec> {
        // These top-level totals reuse the names of the per-deduction totals added by
        // buildCisDeductions(true); they are separate fields at a different level.
        val totals = listOf(
            FieldSpec("totalDeductionAmount", DataType.DOUBLE),
            FieldSpec("totalCostOfMaterials", DataType.DOUBLE),
            FieldSpec("totalGrossAmountPaid", DataType.DOUBLE)
        )
        val cisDeductions = buildCisDeductions(withSubmissions = true)
        // Appending one FieldSpec to a list gives a new four-element list, with cisDeductions
        // last.
        return totals + cisDeductions
    }

    // With submissions, each deduction also carries its totals and each period its submission details.
    private fun buildCisDeductions(withSubmissions: Boolean): FieldSpec {
        // Added to each deduction only when withSubmissions is true.
        val summaryRules = listOf(
            FieldSpec("totalDeductionAmount", DataType.DOUBLE),
            FieldSpec("totalCostOfMaterials", DataType.DOUBLE),
            FieldSpec("totalGrossAmountPaid", DataType.DOUBLE)
        )
        // Source must be exactly "contractor" or "customer", matched case-sensitively.
        // submissionDate is typed STRING rather than DATE.
        val submissionRules = listOf(
            FieldSpec("submissionDate", DataType.STRING, mandatory = true),
            FieldSpec("submissionId", DataType.STRING),
            FieldSpec("source", DataType.STRING, regex = "^(contractor|customer)$", mandatory = true)
        )
        // Without submissions, a period has 5 fields. With them, it has 8: the three submission
        // fields follow grossAmountPaid.
        val periodData = FieldSpec(
            "periodData",
            DataType.LIST,
            mandatory = true,
            fields = buildList {
                add(FieldSpec("deductionFromDate", DataType.DATE, mandatory = true))
                add(FieldSpec("deductionToDate", DataType.DATE, mandatory = true))
                add(FieldSpec("deductionAmount", DataType.DOUBLE))
                add(FieldSpec("costOfMaterials", DataType.DOUBLE))
                add(FieldSpec("grossAmountPaid", DataType.DOUBLE))
                // A condition inside buildList lets both variants share a single list of period
                // fields.
                if (withSubmissions) {
                    addAll(submissionRules)
                }
            }
        )
        val listRules = buildList {
            add(FieldSpec("fromDate", DataType.DATE, mandatory = true))
            add(FieldSpec("toDate", DataType.DATE, mandatory = true))
            // The lookahead needs at least one non-whitespace character, so "   " is rejected
            // while " A" passes. Length is 1 to 105.
            add(FieldSpec("contractorName", DataType.STRING, regex = "^(?=.*\\S).{1,105}$"))
            // This is three digits, a slash, a non-space character, then up to 9 more characters,
            // for 5 to 14 in all. For example, "123/AB456" matches, but "123/ AB" and "12/AB" do
            // not.
            add(FieldSpec("employerRef", DataType.STRING, regex = "^[0-9]{3}\\/[^ ].{0,9}$", mandatory = true))
            // The totals are inserted before periodData. With submissions, a deduction has 8
            // fields; without them, it has 5.
            if (withSubmissions) {
                addAll(summaryRules)
            }
            // periodData is added last in both variants.
            add(periodData)
        }
        // The list is mandatory in both schemas that use it.
        return FieldSpec(
            "cisDeductions",
            DataType.LIST,
            fields = listRules,
            mandatory = true,
            description = "CIS Deductions"
        )
    }

    private fun tipsFields(): List<FieldSpec> {
        return listOf(FieldSpec("tips", DataType.DOUBLE))
    }

    private fun payrolledBenefitFields(): List<FieldSpec> {
        return listOf(
            FieldSpec("submittedOn", DataType.STRING),
            FieldSpec("payrolledBenefits", DataType.DOUBLE)
        )
    }

    private fun directorshipFields(): List<FieldSpec> {
        return listOf(
            FieldSpec("companyName", DataType.STRING),
            FieldSpec("companyNumber", DataType.STRING),
            FieldSpec("companyDirector", DataType.BOOLEAN, mandatory = true),
            FieldSpec("closeCompany", DataType.BOOLEAN),
            FieldSpec("directorshipCeasedDate", DataType.DATE),
            FieldSpec("shareholding", DataType.DOUBLE),
            FieldSpec("dividendReceived", DataType.DOUBLE)
        )
    }

    /**
     * Source accepts only "hmrcHeld" or "user". submittedOn and dateIgnored are plain strings with
     * no format check.
     */
    private fun expenseFields(): List<FieldSpec> {
        return listOf(
            FieldSpec("submittedOn", DataType.STRING),
            FieldSpec("totalExpenses", DataType.DOUBLE),
            FieldSpec("source", DataType.STRING, regex = "^(hmrcHeld|user)$"),
            FieldSpec("dateIgnored", DataType.STRING),
            FieldSpec(
                "expenses",
                DataType.STRUCT,
                fields = listOf(
                    FieldSpec("businessTravelCosts", DataType.DOUBLE),
                    FieldSpec("jobExpenses", DataType.DOUBLE),
                    FieldSpec("flatRateJobExpenses", DataType.DOUBLE),
                    FieldSpec("professionalSubscriptions", DataType.DOUBLE),
                    FieldSpec("hotelAndMealExpenses", DataType.DOUBLE),
                    FieldSpec("otherAndCapitalAllowances", DataType.DOUBLE),
                    FieldSpec("vehicleExpenses", DataType.DOUBLE),
                    FieldSpec("mileageAllowanceRelief", DataType.DOUBLE)
                )
            )
        )
    }

    private fun tradeUnionPaymentFields(): List<FieldSpec> {
        // This allows 1 to 90 characters: ASCII letters and digits, space, the punctuation listed,
        // and U+00C0 to U+02FF and U+2019. Inside the brackets, the braces and the caret count as
        // ordinary characters, and the hyphen is escaped so it is not read as a range.
        val customerReferencePattern = "^[0-9a-zA-Z{\u00c0-\u02ff\u2019}\\- _&`():.'^]{1,90}$"
        // Both payment structs share the same reference rule. Each requires expenseAmount once the
        // struct is present.
        return listOf(
            FieldSpec("submittedOn", DataType.STRING),
            FieldSpec(
                "paymentsToTradeUnionsForDeathBenefits",
                DataType.STRUCT,
                fields = listOf(
                    FieldSpec("customerReference", DataType.STRING, regex = customerReferencePattern),
                    FieldSpec("expenseAmount", DataType.DOUBLE, mandatory = true)
                )
            ),
            FieldSpec(
                "patentRoyaltiesPayments",
                DataType.STRUCT,
                fields = listOf(
                    FieldSpec("customerReference", DataType.STRING, regex = customerReferencePattern),
                    FieldSpec("expenseAmount", DataType.DOUBLE, mandatory = true)
                )
            )
        )
    }

}
