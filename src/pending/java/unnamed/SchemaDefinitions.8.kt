package unnamed

import uk.co.norviria.pcmtd.data.DataType

/**
 * Field layouts built as nested FieldDefinition trees. A STRUCT or LIST node holds its fields in
 * children, and all other nodes are leaves. Every function builds new lists on each call, except
 * that summaryFields shares one totals list between two sections.
 */
object SchemaDefinitions {

    /**
     * Adjustment fields for self-employment. Each entry under additions matches an expense name
     * with a "Disallowable" suffix, except consolidatedExpenses, which has no additions
     * counterpart. A new expense field needs its own additions entry added by hand.
     */
    private fun selfEmploymentAdjustmentFields(): List<FieldDefinition> = listOf(
        FieldDefinition("income", DataType.STRUCT, children = listOf(
            FieldDefinition("turnover", DataType.DOUBLE),
            FieldDefinition("other", DataType.DOUBLE)
        )),
        FieldDefinition("expenses", DataType.STRUCT, children = listOf(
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
            FieldDefinition("businessEntertainmentCosts", DataType.DOUBLE),
            FieldDefinition("consolidatedExpenses", DataType.DOUBLE)
        )),
        FieldDefinition("additions", DataType.STRUCT, children = listOf(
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
        )),
        FieldDefinition("zeroAdjustments", DataType.BOOLEAN)
    )

    /**
     * Self-employment layout. It has the same metadata and inputs blocks as summaryFields, but
     * calls buildTotalsSchema() separately for each summary section rather than sharing one list.
     */
    private fun selfEmploymentFields(): List<FieldDefinition> = listOf(
        FieldDefinition("metadata", DataType.STRUCT, children = listOf(
            FieldDefinition("calculationId", DataType.STRING),
            FieldDefinition("requestedDateTime", DataType.STRING),
            FieldDefinition("adjustedDateTime", DataType.STRING),
            FieldDefinition("nino", DataType.STRING),
            FieldDefinition("taxYear", DataType.STRING),
            FieldDefinition("summaryStatus", DataType.STRING)
        )),
        FieldDefinition("inputs", DataType.STRUCT, children = listOf(
            FieldDefinition("typeOfBusiness", DataType.STRING),
            FieldDefinition("businessId", DataType.STRING),
            FieldDefinition("businessName", DataType.STRING),
            FieldDefinition("accountingPeriodStartDate", DataType.DATE),
            FieldDefinition("accountingPeriodEndDate", DataType.DATE),
            FieldDefinition("source", DataType.STRING),
            FieldDefinition("submissionPeriod", DataType.STRUCT, children = listOf(
                FieldDefinition("submissionId", DataType.STRING),
                FieldDefinition("startDate", DataType.DATE),
                FieldDefinition("endDate", DataType.DATE),
                FieldDefinition("receivedDateTime", DataType.STRING)
            ))
        )),
        FieldDefinition("adjustableSummaryCalculation", DataType.STRUCT, children = buildTotalsSchema()),
        FieldDefinition("adjustments", DataType.STRUCT, children = selfEmploymentAdjustmentFields()),
        FieldDefinition("adjustedSummaryCalculation", DataType.STRUCT, children = buildTotalsSchema()),
    )

    /**
     * Wraps the UK property body under a single ukProperty key, so its fields sit one level below
     * the root.
     */
    private fun ukPropertyFields(): List<FieldDefinition> = listOf(
        FieldDefinition("ukProperty", DataType.STRUCT, children = ukPropertyBodyFields())
    )

    /**
     * Shared by ukPropertyFields and by the adjustments section of summaryFields, so a change here
     * alters both layouts. zeroAdjustments sits beside income and expenses, not inside either
     * struct.
     */
    private fun ukPropertyBodyFields(): List<FieldDefinition> = listOf(
        FieldDefinition("income", DataType.STRUCT, children = listOf(
            FieldDefinition("totalRentsReceived", DataType.DOUBLE),
            FieldDefinition("premiumsOfLeaseGrant", DataType.DOUBLE),
            FieldDefinition("reversePremiums", DataType.DOUBLE),
            FieldDefinition("otherPropertyIncome", DataType.DOUBLE)
        )),
        FieldDefinition("expenses", DataType.STRUCT, children = listOf(
            FieldDefinition("consolidatedExpenses", DataType.DOUBLE),
            FieldDefinition("premisesRunningCosts", DataType.DOUBLE),
            FieldDefinition("repairsAndMaintenance", DataType.DOUBLE),
            FieldDefinition("financialCosts", DataType.DOUBLE),
            FieldDefinition("professionalFees", DataType.DOUBLE),
            FieldDefinition("costOfServices", DataType.DOUBLE),
            FieldDefinition("residentialFinancialCost", DataType.DOUBLE),
            FieldDefinition("other", DataType.DOUBLE),
            FieldDefinition("travelCosts", DataType.DOUBLE)
        )),
        FieldDefinition("zeroAdjustments", DataType.BOOLEAN)
    )

    /**
     * Builds the layout of a property summary: metadata, inputs, the totals before and after
     * adjustment, and the adjustments between them. The adjustments reuse ukPropertyBodyFields, so
     * only fields in that body can be adjusted. rarRentReceived and
     * broughtFwdResidentialFinancialCost appear in the totals but have no adjustment field.
     */
    private fun summaryFields(): List<FieldDefinition> {
        // The same totals list serves as both the adjustable and the adjusted summary calculation
        val totals = listOf(
            FieldDefinition("totalIncome", DataType.DOUBLE),
            FieldDefinition("income", DataType.STRUCT, children = listOf(
                FieldDefinition("totalRentsReceived", DataType.DOUBLE),
                FieldDefinition("premiumsOfLeaseGrant", DataType.DOUBLE),
                FieldDefinition("reversePremiums", DataType.DOUBLE),
                FieldDefinition("otherPropertyIncome", DataType.DOUBLE),
                FieldDefinition("rarRentReceived", DataType.DOUBLE)
            )),
            FieldDefinition("totalExpenses", DataType.DOUBLE),
            FieldDefinition("expenses", DataType.STRUCT, children = listOf(
                FieldDefinition("consolidatedExpenses", DataType.DOUBLE),
                FieldDefinition("premisesRunningCosts", DataType.DOUBLE),
                FieldDefinition("repairsAndMaintenance", DataType.DOUBLE),
                FieldDefinition("financialCosts", DataType.DOUBLE),
                FieldDefinition("professionalFees", DataType.DOUBLE),
                FieldDefinition("costOfServices", DataType.DOUBLE),
                FieldDefinition("residentialFinancialCost", DataType.DOUBLE),
                FieldDefinition("broughtFwdResidentialFinancialCost", DataType.DOUBLE),
                FieldDefinition("other", DataType.DOUBLE),
                FieldDefinition("travelCosts", DataType.DOUBLE)
            )),
            FieldDefinition("netProfit", DataType.DOUBLE),
            FieldDefinition("netLoss", DataType.DOUBLE),
            FieldDefinition("totalAdditions", DataType.DOUBLE),
            FieldDefinition("additions", DataType.STRUCT, children = listOf(
                FieldDefinition("privateUseAdjustment", DataType.DOUBLE),
                FieldDefinition("balancingCharge", DataType.DOUBLE),
                FieldDefinition("bpraBalancingCharge", DataType.DOUBLE, label = "BPRA Balancing Charge")
            )),
            FieldDefinition("totalDeductions", DataType.DOUBLE),
            FieldDefinition("deductions", DataType.STRUCT, children = listOf(
                FieldDefinition("zeroEmissionGoods", DataType.DOUBLE),
                FieldDefinition("annualInvestmentAllowance", DataType.DOUBLE),
                FieldDefinition("costOfReplacingDomesticItems", DataType.DOUBLE),
                FieldDefinition("businessPremisesRenovationAllowance", DataType.DOUBLE),
                FieldDefinition("propertyAllowance", DataType.DOUBLE),
                FieldDefinition("otherCapitalAllowance", DataType.DOUBLE),
                FieldDefinition("rarReliefClaimed", DataType.DOUBLE),
                FieldDefinition("electricChargePointAllowance", DataType.DOUBLE),
                FieldDefinition("structuredBuildingAllowance", DataType.DOUBLE),
                FieldDefinition("enhancedStructuredBuildingAllowance", DataType.DOUBLE),
                FieldDefinition("zeroEmissionsCarAllowance", DataType.DOUBLE)
            )),
            FieldDefinition("taxableProfit", DataType.DOUBLE),
            FieldDefinition("adjustedIncomeTaxLoss", DataType.DOUBLE),
        )
        // Holding one list instance in both summary sections keeps them identical; a field added
        // to totals appears in both. The metadata and inputs blocks repeat those in
        // selfEmploymentFields word for word, so a change to one must be copied to the other.
        return listOf(
            FieldDefinition("metadata", DataType.STRUCT, children = listOf(
                FieldDefinition("calculationId", DataType.STRING),
                FieldDefinition("requestedDateTime", DataType.STRING),
                FieldDefinition("adjustedDateTime", DataType.STRING),
                FieldDefinition("nino", DataType.STRING),
                FieldDefinition("taxYear", DataType.STRING),
                FieldDefinition("summaryStatus", DataType.STRING)
            )),
            FieldDefinition("inputs", DataType.STRUCT, children = listOf(
                FieldDefinition("typeOfBusiness", DataType.STRING),
                FieldDefinition("businessId", DataType.STRING),
                FieldDefinition("businessName", DataType.STRING),
                FieldDefinition("accountingPeriodStartDate", DataType.DATE),
                FieldDefinition("accountingPeriodEndDate", DataType.DATE),
                FieldDefinition("source", DataType.STRING),
                FieldDefinition("submissionPeriod", DataType.STRUCT, children = listOf(
                    FieldDefinition("submissionId", DataType.STRING),
                    FieldDefinition("startDate", DataType.DATE),
                    FieldDefinition("endDate", DataType.DATE),
                    FieldDefinition("receivedDateTime", DataType.STRING)
                ))
            )),
            FieldDefinition("adjustableSummaryCalculation", DataType.STRUCT, children = totals),
            FieldDefinition("adjustments", DataType.STRUCT, children = ukPropertyBodyFields()),
            FieldDefinition("adjustedSummaryCalculation", DataType.STRUCT, children = totals)
        )
    }

    /**
     * Wraps the foreign property body under a single foreignProperty key, in the same way as
     * ukPropertyFields.
     */
    private fun foreignPropertyFields(): List<FieldDefinition> = listOf(
        FieldDefinition("foreignProperty", DataType.STRUCT, children = foreignPropertyBodyFields())
    )

    /**
     * propertyLevelDetail is a LIST, so its children describe the fields of each element, one
     * element per propertyId. zeroAdjustments sits beside the list and applies to the whole body,
     * not to each property. Unlike the UK body, income here has no reversePremiums.
     */
    private fun foreignPropertyBodyFields(): List<FieldDefinition> = listOf(
        FieldDefinition("propertyLevelDetail", DataType.LIST, children = listOf(
            FieldDefinition("propertyId", DataType.STRING),
            FieldDefinition("income", DataType.STRUCT, children = listOf(
                FieldDefinition("totalRentsReceived", DataType.DOUBLE),
                FieldDefinition("premiumsOfLeaseGrant", DataType.DOUBLE),
                FieldDefinition("otherPropertyIncome", DataType.DOUBLE)
            )),
            FieldDefinition("expenses", DataType.STRUCT, children = listOf(
                FieldDefinition("premisesRunningCosts", DataType.DOUBLE),
                FieldDefinition("repairsAndMaintenance", DataType.DOUBLE),
                FieldDefinition("financialCosts", DataType.DOUBLE),
                FieldDefinition("professionalFees", DataType.DOUBLE),
                FieldDefinition("costOfServices", DataType.DOUBLE),
                FieldDefinition("residentialFinancialCost", DataType.DOUBLE),
                FieldDefinition("travelCosts", DataType.DOUBLE),
                FieldDefinition("other", DataType.DOUBLE),
                FieldDefinition("consolidatedExpenses", DataType.DOUBLE)
            ))
        )),
        FieldDefinition("zeroAdjustments", DataType.BOOLEAN)
    )

}
