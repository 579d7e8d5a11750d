package unnamed

import uk.co.norviria.pcmtd.data.DataType.DATE
import uk.co.norviria.pcmtd.data.DataType.DOUBLE
import uk.co.norviria.pcmtd.data.DataType.LIST
import uk.co.norviria.pcmtd.data.DataType.LIST_STRING
import uk.co.norviria.pcmtd.data.DataType.STRING
import uk.co.norviria.pcmtd.data.DataType.STRUCT

/**
 * Field schema definitions describing the structure, validation patterns and
 * required flags of the submitted data.
 */
 object SchemaDefinitions {

    private fun buildTaxGainsFields(): List<FieldDefinition> = listOf(
        FieldDefinition(
            name = "submittedOn",
            type = STRING
        ),
        FieldDefinition(
            name = "cryptoassets",
            type = LIST,
            childFields = listOf(
            sharedGainField(),
            FieldDefinition(
                name = "assetDescription",
                type = STRING,
                isRequired = true,
                pattern = "^[0-9a-zA-Z{À-˿’}\\- _&`():.'^]{1,90}\$"
            ),
            FieldDefinition(
                name = "tokenName",
                type = STRING,
                isRequired = true,
                pattern = "^[0-9a-zA-Z{À-˿’}\\- _&`():.'^]{1,90}\$"
            ),
            FieldDefinition(
                name = "acquisitionDate",
                type = DATE,
                isRequired = true
            ),
            FieldDefinition(
                name = "disposalDate",
                type = DATE,
                isRequired = true
            ),
            FieldDefinition(
                name = "disposalProceeds",
                type = DOUBLE,
                isRequired = true
            ),
            FieldDefinition(
                name = "allowableCosts",
                type = DOUBLE,
                isRequired = true
            ),
            FieldDefinition(
                name = "gainsWithBadr",
                type = DOUBLE,
                jsonPropertyName = "Gains With BADR"
            ),
            FieldDefinition(
                name = "gainsBeforeLosses",
                type = DOUBLE,
                isRequired = true
            ),
            FieldDefinition(
                name = "losses",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "claimOrElectionCodes",
                type = LIST_STRING,
                pattern = "^(GHO|ROR|PRO|NVC|OTH|BAD|INC)\$"
            ),
            FieldDefinition(
                name = "amountOfNetGain",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "amountOfNetLoss",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "rttTaxPaid",
                type = DOUBLE,
                jsonPropertyName = "RTT Tax Paid"
            )
        )
        ),

        FieldDefinition(
            name = "otherGains",
            type = LIST,
            childFields = listOf(
            FieldDefinition(
                name = "assetType",
                type = STRING,
                isRequired = true,
                pattern = "^(other-property|listed-shares|other-assets|non-uk-residential-property)\$"
            ),
            sharedGainField(),
            FieldDefinition(
                name = "assetDescription",
                type = STRING,
                isRequired = true,
                pattern = "^[0-9a-zA-Z{À-˿’}\\- _&`():.'^]{1,90}\$"
            ),
            FieldDefinition(
                name = "companyName",
                type = STRING,
                pattern = "^.{0,160}\$"
            ),
            FieldDefinition(
                name = "companyRegistrationNumber",
                type = STRING,
                pattern = "^(?:\\d{8}|[A-Za-z]{2}\\d{6})\$"
            ),
            FieldDefinition(
                name = "acquisitionDate",
                type = DATE,
                isRequired = true
            ),
            FieldDefinition(
                name = "disposalDate",
                type = DATE,
                isRequired = true
            ),
            FieldDefinition(
                name = "disposalProceeds",
                type = DOUBLE,
                isRequired = true
            ),
            FieldDefinition(
                name = "allowableCosts",
                type = DOUBLE,
                isRequired = true
            ),
            FieldDefinition(
                name = "gainsWithBadr",
                type = DOUBLE,
                jsonPropertyName = "Gains With BADR"
            ),
            FieldDefinition(
                name = "gainsWithInv",
                type = DOUBLE,
                jsonPropertyName = "Gains With INV"
            ),
            FieldDefinition(
                name = "gainsBeforeLosses",
                type = DOUBLE,
                isRequired = true
            ),
            FieldDefinition(
                name = "losses",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "claimOrElectionCodes",
                type = LIST_STRING,
                pattern = "^(PRR|LET|GHO|ROR|PRO|ESH|NVC|OTH|BAD|INV|EOT|INC)\$"
            ),
            FieldDefinition(
                name = "amountOfNetGain",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "amountOfNetLoss",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "rttTaxPaid",
                type = DOUBLE,
                jsonPropertyName = "RTT Tax Paid"
            )
        )
        ),

        FieldDefinition(
            name = "unlistedShares",
            type = LIST,
            childFields = listOf(
            sharedGainField(),
            FieldDefinition(
                name = "assetDescription",
                type = STRING,
                isRequired = true,
                pattern = "^[0-9a-zA-Z{À-˿’}\\- _&`():.'^]{1,90}\$"
            ),
            FieldDefinition(
                name = "companyName",
                type = STRING,
                isRequired = true,
                pattern = "^.{0,160}\$"
            ),
            FieldDefinition(
                name = "companyRegistrationNumber",
                type = STRING,
                pattern = "^(?:\\d{8}|[A-Za-z]{2}\\d{6})\$"
            ),
            FieldDefinition(
                name = "acquisitionDate",
                type = DATE,
                isRequired = true
            ),
            FieldDefinition(
                name = "disposalDate",
                type = DATE,
                isRequired = true
            ),
            FieldDefinition(
                name = "disposalProceeds",
                type = DOUBLE,
                isRequired = true
            ),
            FieldDefinition(
                name = "allowableCosts",
                type = DOUBLE,
                isRequired = true
            ),
            FieldDefinition(
                name = "gainsWithBadr",
                type = DOUBLE,
                jsonPropertyName = "Gains With BADR"
            ),
            FieldDefinition(
                name = "gainsWithInv",
                type = DOUBLE,
                jsonPropertyName = "Gains With INV"
            ),
            FieldDefinition(
                name = "gainsBeforeLosses",
                type = DOUBLE,
                isRequired = true
            ),
            FieldDefinition(
                name = "losses",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "claimOrElectionCodes",
                type = LIST_STRING,
                pattern = "^(GHO|ROR|PRO|NVC|ESH|OTH|BAD|INV|EOT|INC)\$"
            ),
            FieldDefinition(
                name = "gainsReportedOnRtt",
                type = DOUBLE,
                jsonPropertyName = "Gains Reported On RTT"
            ),
            FieldDefinition(
                name = "gainsExceedingLifetimeLimit",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "gainsUnderSeis",
                type = DOUBLE,
                jsonPropertyName = "Gains Under SEIS"
            ),
            FieldDefinition(
                name = "lossUsedAgainstGeneralIncome",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "eisOrSeisReliefDueCurrentYear",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "lossesUsedAgainstGeneralIncomePreviousYear",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "eisOrSeisReliefDuePreviousYear",
                type = DOUBLE,
                jsonPropertyName = "EIS Or SEIS Relief Due Previous Year"
            ),
            FieldDefinition(
                name = "rttTaxPaid",
                type = DOUBLE,
                jsonPropertyName = "RTT Tax Paid"
            )
        )
        ),

        FieldDefinition(
            name = "gainExcludedIndexedSecurities",
            type = STRUCT,
        childFields = listOf(
            FieldDefinition(
                name = "gainsFromExcludedSecurities",
                type = DOUBLE
            )
        )
        ),

        FieldDefinition(
            name = "qualifyingAssetHoldingCompany",
            type = STRUCT,
        childFields = listOf(
            FieldDefinition(
                name = "gainsFromQahcBeforeLosses",
                type = DOUBLE,
                jsonPropertyName = "Gains From QAHC Before Losses"
            ),
            FieldDefinition(
                name = "lossesFromQahc",
                type = DOUBLE,
                jsonPropertyName = "Losses From QAHC"
            )
        )
        ),

        FieldDefinition(
            name = "losses",
            type = STRUCT,
        childFields = listOf(
            FieldDefinition(
                name = "broughtForwardLossesUsedInCurrentYear",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "setAgainstInYearGains",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "setAgainstEarlierYear",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "lossesToCarryForward",
                type = DOUBLE
            )
        )
        ),

        FieldDefinition(
            name = "adjustments",
            type = STRUCT,
        childFields = listOf(
            FieldDefinition(
                name = "adjustmentAmount",
                type = DOUBLE
            )
        )
        ),

        FieldDefinition(
            name = "lifetimeAllowance",
            type = STRUCT,
        childFields = listOf(
            FieldDefinition(
                name = "lifetimeAllowanceBadr",
                type = DOUBLE,
                jsonPropertyName = "Lifetime Allowance BADR"
            ),
            FieldDefinition(
                name = "lifetimeAllowanceInv",
                type = DOUBLE,
                jsonPropertyName = "Lifetime Allowance INV"
            )
        )
        )
    )

    /**
     * Exposes the same disposals definition at the top level as a one-element list, with no
     * wrapping struct or submittedOn, unlike buildCustomerAddedDisposals.
     */
    private fun buildDisposalsList(): List<FieldDefinition> = listOf(buildDisposals())

    /**
     * customerAddedDisposals is a STRUCT holding an optional submittedOn and the disposals list,
     * which is marked required. The struct itself sets no isRequired, so that flag governs
     * disposals only within this struct.
     */
    private fun buildCustomerAddedDisposals(): List<FieldDefinition> = listOf(
        FieldDefinition(
            name = "customerAddedDisposals",
            type = STRUCT,
        childFields = listOf(
            FieldDefinition(
                name = "submittedOn",
                type = STRING
            ),
            buildDisposals()
        )
        )
    )

    /**
     * Builds the one disposals definition used both at the root by buildDisposalsList and inside
     * customerAddedDisposals, so any change here applies to both. Each call constructs new
     * FieldDefinition objects, so the two places never share an instance. numberOfDisposals is
     * typed DOUBLE but bounded to 1.0 to 9999.0, with true paired with both bounds. Each
     * claimOrElectionCodes element must match one of nine three-letter codes exactly: "PRR"
     * passes, while "prr" or "PRRX" fail because the pattern is anchored and case-sensitive.
     * customerReference shares the 1 to 90 character rule of assetDescription but is optional
     * here.
     */
    private fun buildDisposals(): FieldDefinition = FieldDefinition(
        name = "disposals",
        type = LIST,
        isRequired = true,
        childFields = listOf(
            FieldDefinition(
                name = "numberOfDisposals",
                type = DOUBLE,
                isRequired = true,
                minValue = 1.0 to true,
                maxValue = 9999.0 to true
            ),
            FieldDefinition(
                name = "customerReference",
                type = STRING,
                pattern = "^[0-9a-zA-Z{À-˿’}\\- _&`():.'^]{1,90}\$"
            ),
            FieldDefinition(
                name = "disposalDate",
                type = DATE,
                isRequired = true
            ),
            FieldDefinition(
                name = "completionDate",
                type = DATE,
                isRequired = true
            ),
            FieldDefinition(
                name = "disposalProceeds",
                type = DOUBLE,
                isRequired = true
            ),
            FieldDefinition(
                name = "acquisitionDate",
                type = DATE,
                isRequired = true
            ),
            FieldDefinition(
                name = "acquisitionAmount",
                type = DOUBLE,
                isRequired = true
            ),
            FieldDefinition(
                name = "improvementCosts",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "additionalCosts",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "prfAmount",
                type = DOUBLE,
                jsonPropertyName = "PRF Amount"
            ),
            FieldDefinition(
                name = "otherReliefAmount",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "gainsWithBadr",
                type = DOUBLE,
                jsonPropertyName = "Gains With BADR"
            ),
            FieldDefinition(
                name = "gainsBeforeLosses",
                type = DOUBLE,
                isRequired = true
            ),
            FieldDefinition(
                name = "lossesFromThisYear",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "claimOrElectionCodes",
                type = LIST_STRING,
                pattern = "^(PRR|LET|GHO|ROR|PRO|BAD|NVC|OTH|INC)\$"
            ),
            FieldDefinition(
                name = "amountOfNetGain",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "amountOfNetLoss",
                type = DOUBLE
            )
        )
    )

    /**
     * Both property disposal lists identify each element by ppdSubmissionId, which must be exactly
     * 12 ASCII letters or digits, for example "ABC123DEF456"; 11 or 13 characters fail.
     * singlePropertyDisposals makes improvementCosts, additionalCosts, prfAmount and
     * otherReliefAmount required, though buildDisposals leaves them optional. It also has
     * lossesFromPreviousYear, which buildDisposals does not define. multiplePropertyDisposals
     * carries only the id and the result amounts.
     */
    private fun buildPropertyDisposals(): List<FieldDefinition> = listOf(
        FieldDefinition(
            name = "multiplePropertyDisposals",
            type = LIST,
        childFields = listOf(
            FieldDefinition(
                name = "ppdSubmissionId",
                type = STRING,
                isRequired = true,
                pattern = "^[A-Za-z0-9]{12}\$",
                jsonPropertyName = "PPD Submission Id"
            ),
            FieldDefinition(
                name = "amountOfNetGain",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "amountOfNetLoss",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "gainsWithBadr",
                type = DOUBLE,
                jsonPropertyName = "Gains With BADR"
            ),
            FieldDefinition(
                name = "gainsWithInv",
                type = DOUBLE,
                jsonPropertyName = "Gains With INV"
            )
        )
        ),

        FieldDefinition(
            name = "singlePropertyDisposals",
            type = LIST,
        childFields = listOf(
            FieldDefinition(
                name = "ppdSubmissionId",
                type = STRING,
                isRequired = true,
                pattern = "^[A-Za-z0-9]{12}\$",
                jsonPropertyName = "PPD Submission Id"
            ),
            FieldDefinition(
                name = "completionDate",
                type = DATE,
                isRequired = true
            ),
            FieldDefinition(
                name = "disposalProceeds",
                type = DOUBLE,
                isRequired = true
            ),
            FieldDefinition(
                name = "acquisitionDate",
                type = DATE,
                isRequired = true
            ),
            FieldDefinition(
                name = "acquisitionAmount",
                type = DOUBLE,
                isRequired = true
            ),
            FieldDefinition(
                name = "improvementCosts",
                type = DOUBLE,
                isRequired = true
            ),
            FieldDefinition(
                name = "additionalCosts",
                type = DOUBLE,
                isRequired = true
            ),
            FieldDefinition(
                name = "prfAmount",
                type = DOUBLE,
                isRequired = true,
                jsonPropertyName = "PRF Amount"
            ),
            FieldDefinition(
                name = "otherReliefAmount",
                type = DOUBLE,
                isRequired = true
            ),
            FieldDefinition(
                name = "lossesFromThisYear",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "lossesFromPreviousYear",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "amountOfNetGain",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "amountOfNetLoss",
                type = DOUBLE
            ),
            FieldDefinition(
                name = "gainsWithBadr",
                type = DOUBLE,
                jsonPropertyName = "Gains With BADR"
            ),
            FieldDefinition(
                name = "gainsWithInv",
                type = DOUBLE,
                jsonPropertyName = "Gains With INV"
            )
        )
        )
    )

    /**
     * Every element of the partnerships list is described by partnershipFields(), which is called
     * again on each invocation of this builder.
     */
    private fun buildPartnerships(): List<FieldDefinition> = listOf(
        FieldDefinition(
            name = "partnerships",
            type = LIST,
        childFields = partnershipFields()
        )
    )

}
