package unnamed

import uk.co.norviria.pcmtd.data.DataType

object SchemaDefinitions {

    /**
     * Schema of an adjustable summary calculation: metadata, inputs, the adjustable and
     * adjusted summaries (totals, per-country and per-property detail) and the adjustments.
     */
    private fun getAdjustableSummarySchema(): List<FieldDefinition> {
        // Per-property detail
        val propertyLevelFields = listOf(
            FieldDefinition("propertyId", DataType.STRING),
            FieldDefinition("totalIncome", DataType.DOUBLE),
            FieldDefinition("income", DataType.STRUCT, subFields = listOf(
                FieldDefinition("totalRentsReceived",   DataType.DOUBLE),
                FieldDefinition("premiumsOfLeaseGrant", DataType.DOUBLE),
                FieldDefinition("otherPropertyIncome",  DataType.DOUBLE)
            )),
            FieldDefinition("totalExpenses", DataType.DOUBLE),
            FieldDefinition("expenses", DataType.STRUCT, subFields = listOf(
                FieldDefinition("consolidatedExpenses",                DataType.DOUBLE),
                FieldDefinition("premisesRunningCosts",                DataType.DOUBLE),
                FieldDefinition("repairsAndMaintenance",               DataType.DOUBLE),
                FieldDefinition("financialCosts",                      DataType.DOUBLE),
                FieldDefinition("professionalFees",                    DataType.DOUBLE),
                FieldDefinition("costOfServices",                      DataType.DOUBLE),
                FieldDefinition("residentialFinancialCost",            DataType.DOUBLE),
                FieldDefinition("broughtFwdResidentialFinancialCost",  DataType.DOUBLE),
                FieldDefinition("other",                               DataType.DOUBLE),
                FieldDefinition("travelCosts",                         DataType.DOUBLE)
            )),
            FieldDefinition("netProfit", DataType.DOUBLE),
            FieldDefinition("netLoss",   DataType.DOUBLE),
            FieldDefinition("totalAdditions", DataType.DOUBLE),
            FieldDefinition("additions", DataType.STRUCT, subFields = listOf(
                FieldDefinition("privateUseAdjustment", DataType.DOUBLE),
                FieldDefinition("balancingCharge",      DataType.DOUBLE)
            )),
            FieldDefinition("totalDeductions", DataType.DOUBLE),
            FieldDefinition("deductions", DataType.STRUCT, subFields = listOf(
                FieldDefinition("annualInvestmentAllowance",        DataType.DOUBLE),
                FieldDefinition("costOfReplacingDomesticItems",     DataType.DOUBLE),
                FieldDefinition("zeroEmissionGoods",                DataType.DOUBLE),
                FieldDefinition("propertyAllowance",                DataType.DOUBLE),
                FieldDefinition("otherCapitalAllowance",            DataType.DOUBLE),
                FieldDefinition("structuredBuildingAllowance",      DataType.DOUBLE),
                FieldDefinition("zeroEmissionsCarAllowance",        DataType.DOUBLE)
            )),
            FieldDefinition("taxableProfit",      DataType.DOUBLE),
            FieldDefinition("adjustedIncomeTaxLoss", DataType.DOUBLE)
        )

        // Per-country detail, each holding its property-level detail
        val countryLevelFields = listOf(
            FieldDefinition("countryCode",            DataType.STRING),
            FieldDefinition("totalIncome",            DataType.DOUBLE),
            FieldDefinition("income",                 DataType.STRUCT, subFields = listOf(
                FieldDefinition("totalRentsReceived",   DataType.DOUBLE),
                FieldDefinition("premiumsOfLeaseGrant", DataType.DOUBLE),
                FieldDefinition("otherPropertyIncome",  DataType.DOUBLE)
            )),
            FieldDefinition("totalExpenses",          DataType.DOUBLE),
            FieldDefinition("expenses",               DataType.STRUCT, subFields = listOf(
                FieldDefinition("consolidatedExpenses",                DataType.DOUBLE),
                FieldDefinition("premisesRunningCosts",                DataType.DOUBLE),
                FieldDefinition("repairsAndMaintenance",               DataType.DOUBLE),
                FieldDefinition("financialCosts",                      DataType.DOUBLE),
                FieldDefinition("professionalFees",                    DataType.DOUBLE),
                FieldDefinition("costOfServices",                      DataType.DOUBLE),
                FieldDefinition("residentialFinancialCost",            DataType.DOUBLE),
                FieldDefinition("broughtFwdResidentialFinancialCost",  DataType.DOUBLE),
                FieldDefinition("other",                               DataType.DOUBLE),
                FieldDefinition("travelCosts",                         DataType.DOUBLE)
            )),
            FieldDefinition("netProfit",             DataType.DOUBLE),
            FieldDefinition("netLoss",               DataType.DOUBLE),
            FieldDefinition("totalAdditions",        DataType.DOUBLE),
            FieldDefinition("additions",             DataType.STRUCT, subFields = listOf(
                FieldDefinition("privateUseAdjustment",  DataType.DOUBLE),
                FieldDefinition("balancingCharge",       DataType.DOUBLE)
            )),
            FieldDefinition("totalDeductions",       DataType.DOUBLE),
            FieldDefinition("deductions",            DataType.STRUCT, subFields = listOf(
                FieldDefinition("annualInvestmentAllowance",          DataType.DOUBLE),
                FieldDefinition("costOfReplacingDomesticItems",       DataType.DOUBLE),
                FieldDefinition("zeroEmissionGoods",                  DataType.DOUBLE),
                FieldDefinition("propertyAllowance",                  DataType.DOUBLE),
                FieldDefinition("otherCapitalAllowance",              DataType.DOUBLE),
                FieldDefinition("electricChargePointAllowance",       DataType.DOUBLE),
                FieldDefinition("structuredBuildingAllowance",        DataType.DOUBLE),
                FieldDefinition("zeroEmissionsCarAllowance",          DataType.DOUBLE)
            )),
            FieldDefinition("taxableProfit",         DataType.DOUBLE),
            FieldDefinition("adjustedIncomeTaxLoss", DataType.DOUBLE),
            FieldDefinition("propertyLevelDetail",   DataType.LIST, subFields = propertyLevelFields)
        )

        // Summary totals, shared by the adjustable and the adjusted summary
        val summaryCalculationFields = listOf(
            FieldDefinition("totalIncome",           DataType.DOUBLE),
            FieldDefinition("income",                DataType.STRUCT, subFields = listOf(
                FieldDefinition("totalRentsReceived",   DataType.DOUBLE),
                FieldDefinition("premiumsOfLeaseGrant", DataType.DOUBLE),
                FieldDefinition("otherPropertyIncome",  DataType.DOUBLE)
            )),
            FieldDefinition("totalExpenses",         DataType.DOUBLE),
            FieldDefinition("expenses",              DataType.STRUCT, subFields = listOf(
                FieldDefinition("consolidatedExpenses",                DataType.DOUBLE),
                FieldDefinition("premisesRunningCosts",                DataType.DOUBLE),
                FieldDefinition("repairsAndMaintenance",               DataType.DOUBLE),
                FieldDefinition("financialCosts",                      DataType.DOUBLE),
                FieldDefinition("professionalFees",                    DataType.DOUBLE),
                FieldDefinition("costOfServices",                      DataType.DOUBLE),
                FieldDefinition("residentialFinancialCost",            DataType.DOUBLE),
                FieldDefinition("broughtFwdResidentialFinancialCost",  DataType.DOUBLE),
                FieldDefinition("other",                               DataType.DOUBLE),
                FieldDefinition("travelCosts",                         DataType.DOUBLE)
            )),
            FieldDefinition("netProfit",             DataType.DOUBLE),
            FieldDefinition("netLoss",               DataType.DOUBLE),
            FieldDefinition("totalAdditions",        DataType.DOUBLE),
            FieldDefinition("additions",             DataType.STRUCT, subFields = listOf(
                FieldDefinition("privateUseAdjustment",  DataType.DOUBLE),
                FieldDefinition("balancingCharge",       DataType.DOUBLE)
            )),
            FieldDefinition("totalDeductions",       DataType.DOUBLE),
            FieldDefinition("deductions",            DataType.STRUCT, subFields = listOf(
                FieldDefinition("annualInvestmentAllowance",        DataType.DOUBLE),
                FieldDefinition("costOfReplacingDomesticItems",     DataType.DOUBLE),
                FieldDefinition("zeroEmissionGoods",                DataType.DOUBLE),
                FieldDefinition("propertyAllowance",                DataType.DOUBLE),
                FieldDefinition("otherCapitalAllowance",            DataType.DOUBLE),
                FieldDefinition("electricChargePointAllowance",     DataType.DOUBLE),
                FieldDefinition("structuredBuildingAllowance",      DataType.DOUBLE),
                FieldDefinition("zeroEmissionsCarAllowance",        DataType.DOUBLE)
            )),
            FieldDefinition("taxableProfit",         DataType.DOUBLE),
            FieldDefinition("adjustedIncomeTaxLoss", DataType.DOUBLE),
            FieldDefinition("countryLevelDetail",    DataType.LIST, subFields = countryLevelFields)
        )

        return listOf(
            FieldDefinition("metadata", DataType.STRUCT, subFields = listOf(
                FieldDefinition("calculationId",     DataType.STRING),
                FieldDefinition("requestedDateTime", DataType.STRING),
                FieldDefinition("adjustedDateTime",  DataType.STRING),
                FieldDefinition("nino",              DataType.STRING),
                FieldDefinition("taxYear",           DataType.STRING),
                FieldDefinition("summaryStatus",     DataType.STRING)
            )),
            FieldDefinition("inputs", DataType.STRUCT, subFields = listOf(
                FieldDefinition("typeOfBusiness",            DataType.STRING),
                FieldDefinition("businessId",                DataType.STRING),
                FieldDefinition("businessName",              DataType.STRING),
                FieldDefinition("accountingPeriodStartDate", DataType.DATE),
                FieldDefinition("accountingPeriodEndDate",   DataType.DATE),
                FieldDefinition("source",                    DataType.STRING),
                FieldDefinition("submissionPeriod", DataType.STRUCT, subFields = listOf(
                    FieldDefinition("submissionId",     DataType.STRING),
                    FieldDefinition("startDate",        DataType.DATE),
                    FieldDefinition("endDate",          DataType.DATE),
                    FieldDefinition("receivedDateTime", DataType.STRING)
                ))
            )),
            FieldDefinition("adjustableSummaryCalculation", DataType.STRUCT, subFields = summaryCalculationFields),
            FieldDefinition("adjustments", DataType.STRUCT, subFields = foreignPropertyBodyFields()),
            FieldDefinition("adjustedSummaryCalculation", DataType.STRUCT, subFields = summaryCalculationFields)
        )
    }

    /**
     * UK property body fields (nested “ukProperty”).
     */
    private fun ukPropertyBodyFields(): List<FieldDefinition> = listOf(
        FieldDefinition("submittedOn", DataType.STRING),
        FieldDefinition("fromDate,periodStartDate", DataType.DATE),
        FieldDefinition("toDate,periodEndDate", DataType.DATE),
        FieldDefinition(
            "ukProperty", DataType.STRUCT, isRequired = true,
            subFields = listOf(
                FieldDefinition(
                    "income", DataType.STRUCT,
                    subFields = listOf(
                        FieldDefinition("premiumsOfLeaseGrant", DataType.DOUBLE),
                        FieldDefinition("reversePremiums", DataType.DOUBLE),
                        FieldDefinition("periodAmount", DataType.DOUBLE),
                        FieldDefinition("taxDeducted", DataType.DOUBLE),
                        FieldDefinition("otherIncome", DataType.DOUBLE),
                        FieldDefinition("rentARoom", DataType.STRUCT, displayName = "Rent a Room", subFields = listOf(
                            FieldDefinition("rentsReceived", DataType.DOUBLE)
                        ))
                    )
                ),
                FieldDefinition(
                    "expenses", DataType.STRUCT,
                    subFields = listOf(
                        FieldDefinition("premisesRunningCosts", DataType.DOUBLE),
                        FieldDefinition("repairsAndMaintenance", DataType.DOUBLE),
                        FieldDefinition("financialCosts", DataType.DOUBLE),
                        FieldDefinition("professionalFees", DataType.DOUBLE),
                        FieldDefinition("costOfServices", DataType.DOUBLE),
                        FieldDefinition("other", DataType.DOUBLE),
                        FieldDefinition("residentialFinancialCost", DataType.DOUBLE),
                        FieldDefinition("travelCosts", DataType.DOUBLE),
                        FieldDefinition("residentialFinancialCostsCarriedForward", DataType.DOUBLE),
                        FieldDefinition("rentARoom", DataType.STRUCT, displayName = "Rent a Room", subFields = listOf(
                            FieldDefinition("amountClaimed", DataType.DOUBLE)
                        )),
                        FieldDefinition("consolidatedExpenses", DataType.DOUBLE)
                    )
                )
            )
        )
    )
}
