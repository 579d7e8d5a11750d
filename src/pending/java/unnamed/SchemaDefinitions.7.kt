package unnamed

import uk.co.norviria.pcmtd.data.DataType

// Field schemas for the adjustments, allowances, losses, carry-back, business sources,
// profit and loss and totals sections.
object SchemaDefinitions {

    /**
     * Builds the adjustments, allowances and nonFinancials sections. tradingIncomeAllowance is the
     * only field here with bounds: 0.0 and 1000.0, each paired with true. The
     * structuredBuildingAllowance and enhancedStructuredBuildingAllowance entries are LISTs with
     * identical child trees, but they are written out as two separate copies. An edit to amount,
     * firstYear or building in one does not reach the other. In building, number and postcode are
     * STRING, so values such as leading-zero numbers or spaced postcodes stay text.
     * class4NicsExemptionReason uses ^ and $, so the whole value must be one of the six listed
     * tokens. For example, "diver" matches while "divers" or " diver" does not. The tokens are
     * written in their exact case.
     */
    private fun buildAdjustmentsSchema(): List<FieldDefinition> = listOf(

            // Adjustments
            FieldDefinition(
                    "adjustments", DataType.STRUCT,
                    children = listOf(
                            FieldDefinition("includedNonTaxableProfits", DataType.DOUBLE),
                            FieldDefinition("basisAdjustment", DataType.DOUBLE),
                            FieldDefinition("accountingAdjustment", DataType.DOUBLE),
                            FieldDefinition("averagingAdjustment", DataType.DOUBLE),
                            FieldDefinition("outstandingBusinessIncome", DataType.DOUBLE),
                            FieldDefinition("balancingChargeBpra", DataType.DOUBLE, label = "Balancing Charge (BPRA)"),
                            FieldDefinition("balancingChargeOther", DataType.DOUBLE),
                            FieldDefinition("goodsAndServicesOwnUse", DataType.DOUBLE),
                            FieldDefinition("transitionProfitAmount", DataType.DOUBLE),
                            FieldDefinition("transitionProfitAccelerationAmount", DataType.DOUBLE)
                    )
            ),

            // Allowances
            FieldDefinition(
                    "allowances", DataType.STRUCT,
                    children = listOf(
                            FieldDefinition("annualInvestmentAllowance", DataType.DOUBLE),
                            FieldDefinition("capitalAllowanceMainPool", DataType.DOUBLE),
                            FieldDefinition("capitalAllowanceSpecialRatePool", DataType.DOUBLE),
                            FieldDefinition("businessPremisesRenovationAllowance", DataType.DOUBLE),
                            FieldDefinition("enhancedCapitalAllowance", DataType.DOUBLE),
                            FieldDefinition("allowanceOnSales", DataType.DOUBLE),
                            FieldDefinition("capitalAllowanceSingleAssetPool", DataType.DOUBLE),
                            FieldDefinition("zeroEmissionsCarAllowance", DataType.DOUBLE),
                            FieldDefinition("tradingIncomeAllowance", DataType.DOUBLE, min = Pair(0.0, true), max = Pair(1000.0, true)),
                            // ------------------------------------
                            // SBA specific fields
                            // ------------------------------------
                            FieldDefinition(
                                    "structuredBuildingAllowance",
                                    DataType.LIST,
                                    children = listOf(
                                            FieldDefinition("amount", DataType.DOUBLE),
                                            FieldDefinition("firstYear", DataType.STRUCT, children = listOf(
                                                    FieldDefinition("qualifyingDate", DataType.DATE),
                                                    FieldDefinition("qualifyingAmountExpenditure", DataType.DOUBLE)
                                            )),
                                            FieldDefinition("building", DataType.STRUCT, children = listOf(
                                                    FieldDefinition("name", DataType.STRING),
                                                    FieldDefinition("number", DataType.STRING),
                                                    FieldDefinition("postcode", DataType.STRING)
                                            ))
                                    )
                            ),
                            // ------------------------------------
                            // Enhanced SBA Fields
                            // ------------------------------------
                            FieldDefinition(
                                    "enhancedStructuredBuildingAllowance", DataType.LIST,
                                    children = listOf(
                                            FieldDefinition("amount", DataType.DOUBLE),
                                            FieldDefinition("firstYear", DataType.STRUCT, children = listOf(
                                                    FieldDefinition("qualifyingDate", DataType.DATE),
                                                    FieldDefinition("qualifyingAmountExpenditure", DataType.DOUBLE))),
                                            FieldDefinition("building", DataType.STRUCT,
                                                    children = listOf(
                                                            FieldDefinition("name", DataType.STRING),
                                                            FieldDefinition("number", DataType.STRING),
                                                            FieldDefinition("postcode", DataType.STRING)
                                                    )
                                            ))
                            )
                    )
            ),

            // nonFinancials
            FieldDefinition(
                    "nonFinancials", DataType.STRUCT,
                    children = listOf(
                            FieldDefinition("class4NicsExemptionReason", DataType.STRING, pattern = "^(non-resident|trustee|diver|ITTOIA-2005|over-state-pension-age|under-16)$")
                    )
            )
    )

    /**
     * applyFirst is anchored with ^ and $, so it accepts only the exact strings carry-sideways or
     * carry-back. The carryBack, carrySideways and carryForward structs carry no required flag and
     * no bounds, unlike the profit and loss schema. submittedOn is kept as STRING rather than
     * DATE.
     */
    private fun buildLossesSchema(): List<FieldDefinition> = listOf(

            FieldDefinition("submittedOn", DataType.STRING),
            FieldDefinition(
                    "claims", DataType.STRUCT,
                    children = listOf(
                            FieldDefinition("carryBack", DataType.STRUCT,
                                    children = listOf(
                                            FieldDefinition("previousYearGeneralIncome", DataType.DOUBLE),
                                            FieldDefinition("earlyYearLosses", DataType.DOUBLE),
                                            FieldDefinition("terminalLosses", DataType.DOUBLE)
                                    )
                            ),
                            FieldDefinition("carrySideways", DataType.STRUCT,
                                    children = listOf(FieldDefinition("currentYearGeneralIncome", DataType.DOUBLE))
                            ),
                            FieldDefinition("preferenceOrder", DataType.STRUCT,
                                    children = listOf(FieldDefinition("applyFirst", DataType.STRING, pattern = "^(carry-sideways|carry-back)$"))
                            ),
                            FieldDefinition("carryForward", DataType.STRUCT,
                                    children = listOf(
                                            FieldDefinition("currentYearLosses", DataType.DOUBLE),
                                            FieldDefinition("previousYearsLosses", DataType.DOUBLE)
                                    )
                            )
                    )
            ),

            // losses
            FieldDefinition(
                    "losses", DataType.STRUCT,
                    children = listOf(
                            FieldDefinition("broughtForwardLosses", DataType.DOUBLE)
                    )
            )
    )

    /**
     * carryBackLossesDecrease holds three independent DOUBLEs with no bounds or required flags.
     * Any of incomeTax, class4 or capitalGainsTax can appear without the others.
     */
    private fun buildCarryBackSchema(): List<FieldDefinition> = listOf(

        FieldDefinition("submittedOn", DataType.STRING),

        FieldDefinition(
                "carryBackLossesDecrease", DataType.STRUCT,
                children = listOf(
                        FieldDefinition("incomeTax", DataType.DOUBLE),
                        FieldDefinition("class4", DataType.DOUBLE),
                        FieldDefinition("capitalGainsTax", DataType.DOUBLE)
                )
        )
    )

    /**
     * No return type is declared, so the type is inferred from listOf. It stays
     * List<FieldDefinition> only while every element is a FieldDefinition. businessSources,
     * businessId and typeOfBusiness are the only fields marked required = true in this schema. The
     * accountingPeriod dates use DATE, while requestedDateTime and adjustedDateTime inside
     * summaries stay STRING.
     */
    private fun buildBusinessSourcesSchema() = listOf(
        FieldDefinition(
                "businessSources", DataType.LIST, required = true,
                children = listOf(
                        FieldDefinition("businessId", DataType.STRING, required = true),
                        FieldDefinition("typeOfBusiness", DataType.STRING, required = true),
                        FieldDefinition("taxYear", DataType.STRING),
                        FieldDefinition("accountingPeriod", DataType.STRUCT,
                                children = listOf(
                                        FieldDefinition("startDate", DataType.DATE),
                                        FieldDefinition("endDate", DataType.DATE)
                                )
                        ),
                        FieldDefinition(
                                "summaries",
                                DataType.LIST,
                                children = listOf(
                                        FieldDefinition("calculationId", DataType.STRING),
                                        FieldDefinition("requestedDateTime", DataType.STRING),
                                        FieldDefinition("summaryStatus", DataType.STRING),
                                        FieldDefinition("adjustedSummary", DataType.BOOLEAN),
                                        FieldDefinition("adjustedDateTime", DataType.STRING)
                                )
                        )
                )
        )
    )

    private fun buildProfitAndLossSchema(): List<FieldDefinition> {

        // The same pair is passed to every doubleFieldWithMax and doubleFieldWithMin call below,
        // so changing it moves the bound on every field in this schema at once. 9.999999999999E10
        // is 99,999,999,999.99, the largest two-decimal value below 10^11. Its second element is
        // true, as on the tradingIncomeAllowance bounds in the allowances schema.
        val orMoreDesc: Pair<Double, Boolean> = Pair(
                9.999999999999E10, true
        )

        // total, profit and loss are marked required. Inside them, the fields given a third
        // argument of true are income, expenses and both net and taxable under profit and loss.
        // outstandingBusinessIncome sits at the top level rather than inside total, and it gets no
        // third argument.
        return listOf(

                // Total
                FieldDefinition(
                    "total", DataType.STRUCT, required = true,
                    children = listOf(
                            doubleFieldWithMax(orMoreDesc, "income", true),
                            doubleFieldWithMin(orMoreDesc, "expenses", true),
                            doubleFieldWithMin(orMoreDesc, "additions"),
                            doubleFieldWithMax(orMoreDesc, "deductions"),
                            doubleFieldWithMin(orMoreDesc, "accountingAdjustments")
                    )
                ),

                // Profit
                FieldDefinition(
                    "profit", DataType.STRUCT, required = true,
                    children = listOf(
                            doubleFieldWithMax(orMoreDesc, "net", true),
                            doubleFieldWithMax(orMoreDesc, "taxable", true),
                            doubleFieldWithMax(orMoreDesc, "adjusted")
                    )
                ),

                // Loss
                FieldDefinition(
                    "loss", DataType.STRUCT, required = true,
                    children = listOf(
                            doubleFieldWithMax(orMoreDesc, "net", true),
                            doubleFieldWithMax(orMoreDesc, "taxable", true)
                    )
                ),

                doubleFieldWithMax(orMoreDesc, "outstandingBusinessIncome")
        )

    }

    /**
     * Each total scalar comes before the STRUCT that breaks it down. For example, totalExpenses is
     * followed by expenses and totalAdditions by additions. These definitions are independent of
     * the allowances schema even where names repeat. Here structuredBuildingAllowance and
     * enhancedStructuredBuildingAllowance are single DOUBLEs inside deductions, not the LISTs of
     * buildings used under allowances. The same name therefore carries a different shape depending
     * on which schema reads it.
     */
    private fun buildTotalsSchema(): List<FieldDefinition> {

        // outstandingBusinessIncome appears both inside additions and at the top level of this
        // list. The two definitions are separate, so a label or constraint added to one does not
        // apply to the other.
        return listOf(

            FieldDefinition("totalIncome", DataType.DOUBLE),
            FieldDefinition("income",
                    DataType.STRUCT,
                    children = listOf(
                            FieldDefinition("turnover", DataType.DOUBLE),
                            FieldDefinition("other", DataType.DOUBLE)
                    )),

            FieldDefinition("totalExpenses", DataType.DOUBLE),
            FieldDefinition("expenses", DataType.STRUCT,
                    children = listOf(
                            FieldDefinition("consolidatedExpenses", DataType.DOUBLE),
                            FieldDefinition("costOfGoods", DataType.DOUBLE),
                            FieldDefinition("paymentsToSubcontractors", DataType.DOUBLE),
                            FieldDefinition("wagesAndStaffCosts", DataType.DOUBLE),
                            FieldDefinition("carVanTravelExpenses", DataType.DOUBLE),
                            FieldDefinition("premisesRunningCosts", DataType.DOUBLE),
                            FieldDefinition("maintenanceCosts", DataType.DOUBLE),
                            FieldDefinition("adminCosts", DataType.DOUBLE),
                            FieldDefinition("interestOnBankOtherLoans", DataType.DOUBLE),
                            FieldDefinition("financeCharges", DataType.DOUBLE),
                            FieldDefinition("irrecoverableDebts", DataType.DOUBLE),
                            FieldDefinition("professionalFees", DataType.DOUBLE),
                            FieldDefinition("depreciation", DataType.DOUBLE),
                            FieldDefinition("otherExpenses", DataType.DOUBLE),
                            FieldDefinition("advertisingCosts", DataType.DOUBLE),
                            FieldDefinition("businessEntertainmentCosts", DataType.DOUBLE)
                    )),

            FieldDefinition("netProfit", DataType.DOUBLE),
            FieldDefinition("netLoss", DataType.DOUBLE),
            FieldDefinition("totalAdditions", DataType.DOUBLE),
            FieldDefinition("additions", DataType.STRUCT,
                    children = listOf(
                            FieldDefinition("costOfGoodsDisallowable", DataType.DOUBLE),
                            FieldDefinition("paymentsToSubcontractorsDisallowable", DataType.DOUBLE),
                            FieldDefinition("wagesAndStaffCostsDisallowable", DataType.DOUBLE),
                            FieldDefinition("carVanTravelExpensesDisallowable", DataType.DOUBLE),
                            FieldDefinition("premisesRunningCostsDisallowable", DataType.DOUBLE),
                            FieldDefinition("maintenanceCostsDisallowable", DataType.DOUBLE),
                            FieldDefinition("adminCostsDisallowable", DataType.DOUBLE),
                            FieldDefinition("interestOnBankOtherLoansDisallowable", DataType.DOUBLE),
                            FieldDefinition("financeChargesDisallowable", DataType.DOUBLE),
                            FieldDefinition("irrecoverableDebtsDisallowable", DataType.DOUBLE),
                            FieldDefinition("professionalFeesDisallowable", DataType.DOUBLE),
                            FieldDefinition("depreciationDisallowable", DataType.DOUBLE),
                            FieldDefinition("otherExpensesDisallowable", DataType.DOUBLE),
                            FieldDefinition("advertisingCostsDisallowable", DataType.DOUBLE),
                            FieldDefinition("businessEntertainmentCostsDisallowable", DataType.DOUBLE),
                            FieldDefinition("outstandingBusinessIncome", DataType.DOUBLE),
                            FieldDefinition("balancingChargeOther", DataType.DOUBLE),
                            FieldDefinition("balancingChargeBpra", DataType.DOUBLE, label = "Balancing Charge (BPRA)"),
                            FieldDefinition("goodsAndServicesOwnUse", DataType.DOUBLE)
                    )),

            FieldDefinition("totalDeductions", DataType.DOUBLE),
            FieldDefinition("deductions", DataType.STRUCT,
                    children = listOf(
                            FieldDefinition("annualInvestmentAllowance", DataType.DOUBLE),
                            FieldDefinition("capitalAllowanceMainPool", DataType.DOUBLE),
                            FieldDefinition("capitalAllowanceSpecialRatePool", DataType.DOUBLE),
                            FieldDefinition("zeroEmissionGoods", DataType.DOUBLE),
                            FieldDefinition("businessPremisesRenovationAllowance", DataType.DOUBLE),
                            FieldDefinition("enhancedCapitalAllowance", DataType.DOUBLE),
                            FieldDefinition("allowanceOnSales", DataType.DOUBLE),
                            FieldDefinition("capitalAllowanceSingleAssetPool", DataType.DOUBLE),
                            FieldDefinition("includedNonTaxableProfits", DataType.DOUBLE),
                            FieldDefinition("structuredBuildingAllowance", DataType.DOUBLE),
                            FieldDefinition("enhancedStructuredBuildingAllowance", DataType.DOUBLE),
                            FieldDefinition("zeroEmissionsCarAllowance", DataType.DOUBLE)
                    )),

            FieldDefinition("totalAccountingAdjustments", DataType.DOUBLE),
            FieldDefinition("accountingAdjustments", DataType.STRUCT,
                    children = listOf(
                            FieldDefinition("basisAdjustment", DataType.DOUBLE),
                            FieldDefinition("accountingAdjustment", DataType.DOUBLE),
                            FieldDefinition("averagingAdjustment", DataType.DOUBLE)
                    )),

            FieldDefinition("taxableProfit", DataType.DOUBLE),
            FieldDefinition("adjustedProfit", DataType.DOUBLE),
            FieldDefinition("outstandingBusinessIncome", DataType.DOUBLE)
        )
    }
}
