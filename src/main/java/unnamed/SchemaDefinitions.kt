/*
 * Holds one field registry per named data section and builds them all once, when the object is
 * first initialised. Each builder returns a tree of field entries with a key, a type, an optional
 * pattern, a mandatory flag, optional bounds, a label and children. addFields flattens that tree
 * into ValueMap entries keyed by dotted paths such as "securities.grossAmount". The cache keeps
 * insertion order, which decides ties in bestMatchingSchema and the first match in findStruct and
 * requireStruct. knownFieldNames is derived from the filled cache. findStruct and requireStruct
 * turn a section name, optionally followed by a dotted path, into a DataStruct whose field map
 * holds one level of entries with null cells.
 */
package unnamed

import java.util.LinkedHashMap
import uk.co.norviria.pcmtd.data.DataType
import unnamed.ValueMatcher.namesEquivalent
import uk.co.norviria.pcmtd.data.DataType.DATE
import uk.co.norviria.pcmtd.data.DataType.DOUBLE
import uk.co.norviria.pcmtd.data.DataType.LIST
import uk.co.norviria.pcmtd.data.DataType.LIST_STRING
import uk.co.norviria.pcmtd.data.DataType.STRING
import uk.co.norviria.pcmtd.data.DataType.STRUCT
import uk.co.norviria.pcmtd.data.MapType
import uk.co.norviria.pcmtd.data.ValueLimit
import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

/**
 * Defines the expected schema (data structure and types) for each data section.
 */
object SchemaDefinitions {

    /**
     * Maps each section name to its flattened registry. A LinkedHashMap keeps the order of the
     * puts in init, and every lookup below walks it in that order. Moving a put therefore changes
     * which section wins a tie in bestMatchingSchema, and which entry findStruct and requireStruct
     * reach first. The shown code writes it only during initialisation.
     */
    private val cache: MutableMap<String, ValueMapRegistry> = LinkedHashMap()

    /**
     * Kotlin runs property initialisers and init blocks in source order. cache is therefore
     * already created when this block runs, and knownFieldNames, declared further down, is
     * computed only after every put below. The builders called here read only their own locals. A
     * builder that read a property declared below this block would see it uninitialised. An
     * exception thrown by any builder aborts initialisation of the whole object, so no section is
     * usable if one schema fails to build.
     */
    init {
        // Inserted first, so it wins every tie in bestMatchingSchema and is the first candidate
        // findStruct compares. Its entries are the section heading names, the
        // cumulativePeriodEnding string and the NINumber and tradingName identification fields.
        // None of them has children, so each becomes a single registry key with no dot.
        cache["InternalData"] = buildRegistry(buildSectionHeadingSchema())
        // Four structs of period data, of which only the two dates under periodDates are marked
        // required. The builder also contains the only comma alias key in the self-employment
        // schemas.
        cache["SelfEmploymentPeriod"] = buildRegistry(buildSelfEmploymentPeriodSchema())
        // Both limits on tradingIncomeAllowance are inclusive, so 0 and 1000 themselves lie inside
        // the range and 1000.01 lies outside it. The two building allowance lists give paths such
        // as "allowances.structuredBuildingAllowance.firstYear.qualifyingDate".
        cache["SEAnnualAllowAndAdjust"] = buildRegistry(buildAdjustmentsSchema())
        // The registry has three top-level entries, submittedOn, claims and losses, and claims
        // nests four structs, so a leaf reads "claims.carryBack.terminalLosses".
        cache["LossesAndClaims"] = buildRegistry(buildLossesSchema())
        // The cache key differs from the builder's name. The heading list and isSectionKey use the
        // lower-camel spelling taxLiabilityAdjustments. Whether findStruct pairs the two spellings
        // depends on namesEquivalent.
        cache["TaxLiabilityAdjustments"] = buildRegistry(buildCarryBackSchema())
        // businessSources is a required list whose elementNames are
        // "businessId,typeOfBusiness,taxYear,accountingPeriod,summaries". summaries is itself a
        // list, so its entries sit two levels down, for example
        // "businessSources.summaries.calculationId".
        cache["BSAdjustableSummaries"] = buildRegistry(buildBusinessSourcesSchema())
        // Every amount in this schema is built by signedField or nonNegativeField, so each amount
        // carries both a lower and an upper limit. The last entry, outstandingBusinessIncome, sits
        // at top level beside the three required structs.
        cache["BusinessIncomeSourceSummary"] = buildRegistry(buildProfitAndLossSchema())
        // The same builder is also nested under "adjustments" in SEBSAdjustableSummary. The same
        // leaf therefore appears as "income.turnover" here and as "adjustments.income.turnover"
        // there.
        cache["SEBSAdjustments"] = buildRegistry(selfEmploymentAdjustmentFields())
        // selfEmploymentFields calls buildTotalsSchema twice, once for
        // adjustableSummaryCalculation and once for adjustedSummaryCalculation. Every totals leaf
        // is therefore registered under both prefixes. This is the only section that reaches
        // buildTotalsSchema.
        cache["SEBSAdjustableSummary"] = buildRegistry(selfEmploymentFields())
        // The "fromDate,periodStartDate" and "toDate,periodEndDate" keys register as "fromDate"
        // and "toDate", and the second names are passed on as aliases. The required ukProperty
        // struct holds income and expenses, each with its own rentARoom struct, so
        // "ukProperty.income.rentARoom.rentsReceived" and
        // "ukProperty.expenses.rentARoom.amountClaimed" are distinct keys.
        cache["UkPropertyPeriod"] = buildRegistry(ukPropertyPeriodBodyFields())
        // Here ukProperty is a single mandatory struct, unlike the foreign property sections,
        // where foreignProperty is a list. Each building allowance element requires amount, a
        // building struct and that struct's postcode.
        cache["UkPropertyAllowAndAdjust"] = buildRegistry(ukPropertyAllowAndAdjustFields())
        // ukPropertyFields wraps the property body in a ukProperty struct, giving paths such as
        // "ukProperty.income.totalRentsReceived". UKPBSAdjustableSummary reuses the same body
        // without that wrapper.
        cache["UKPBSAdjustments"] = buildRegistry(ukPropertyFields())
        // The adjustments struct in this section holds the unwrapped property body, so its leaves
        // read "adjustments.expenses.travelCosts" rather than carrying a ukProperty segment.
        cache["UKPBSAdjustableSummary"] = buildRegistry(summaryFields())
        // Has the same comma alias keys as the UK period section. foreignProperty, however, is a
        // mandatory list whose elements each carry a propertyId, so leaves sit at paths like
        // "foreignProperty.income.rentIncome.rentAmount".
        cache["ForeignPropertyPeriod"] = buildRegistry(periodicForeignPropertyFields())
        // One mandatory list of property details. Every child, including submittedOn, belongs to
        // an element, so this registry has no top-level submittedOn.
        cache["ForeignPropertyDetails"] = buildRegistry(foreignPropertyDetailsFields())
        // foreignProperty is an optional list here. Its building allowance list is nested inside
        // that list, giving paths such as
        // "foreignProperty.allowances.structuredBuildingAllowance.building.postcode".
        cache["FPropertyAllowAndAdjust"] = buildRegistry(foreignPropertyAllowAndAdjustFields())
        // foreignPropertyFields wraps the body in a foreignProperty struct. The body's
        // propertyLevelDetail is a list, so its leaves read
        // "foreignProperty.propertyLevelDetail.income.totalRentsReceived".
        cache["FPBSAdjustments"] = buildRegistry(foreignPropertyFields())
        // This schema nests two lists inside each summary calculation, so the deepest paths read
        // "adjustableSummaryCalculation.countryLevelDetail.propertyLevelDetail.propertyId". The
        // adjustable and adjusted calculations share one list object.
        cache["FPBSAdjustableSummary"] = buildRegistry(getAdjustableSummarySchema())
        // The list key is spelled "UKSavingsAccounts", which differs in capitalisation from this
        // cache key. Every child path is prefixed with that list key.
        cache["UkSavingsAccounts"] = buildRegistry(ukSavingsAccountFields())
        // Has three top-level entries: submittedOn, the securities struct and the foreignInterest
        // list. findStruct on this key alone returns those three as fields.
        cache["OtherSavings"] = buildRegistry(otherSavingsFields())
        // Two flat amounts with no children, so the registry has exactly two keys, and neither
        // contains a dot.
        cache["UkDividendsIncome"] = buildRegistry(ukDividendsFields())
        // The same directorship list is also nested inside each EmploymentIncome amendment under
        // directorshipAndDividendInformation.
        cache["DirectorshipAndDividendInformation"] = buildRegistry(directorshipFields())
        // Two lists with identical six-child elements and four structs with identical children.
        // The leaves stay distinct only through their parent prefix, for example
        // "stockDividend.grossAmount" versus "redeemableShares.grossAmount".
        cache["ForeignDividendsIncome"] = buildRegistry(foreignDividendsFields())
        // One list of benefit amendments, and its key prefixes every child, as in
        // "stateBenefitAmendments.amendStartDate".
        cache["StateBenefitAmendments"] = buildRegistry(stateBenefitAmendmentFields())
        // The deepest employment tree. Each amendments element contains employment,
        // studentLoanBenefitsInKind and directorshipAndDividendInformation structs, so a leaf
        // reads "amendments.employment.pay.taxablePayToDate". otherEmploymentIncome adds the share
        // scheme lists beneath it.
        cache["EmploymentIncome"] = buildRegistry(employmentIncomeFields())
        // The same builder feeds the nested employment struct inside EmploymentIncome.
        // offPayrollWorker, pay and pay's two amounts are the required entries. benefitsInKind
        // expands a list of 28 names into 28 optional doubles.
        cache["EmploymentFinancialDetails"] = buildRegistry(employmentFinancialDetailsFields())
        // buildEmploymentSchema is also nested as otherEmploymentIncome in EmploymentIncome. Here
        // its lists shareOption, sharesAwardedOrReceived and lumpSums get dot-free keys of their
        // own.
        cache["OtherEmploymentIncome"] = buildRegistry(buildEmploymentSchema())
        // Holds four top-level entries and an expenses struct of eight optional amounts.
        cache["EmploymentExpenses"] = buildRegistry(expenseFields())
        // The cache key and the builder name differ. The builder supplies two structs with
        // identical children.
        cache["OtherExpensesClaims"] = buildRegistry(tradeUnionPaymentFields())
        // Two lists, foreignPensions and overseasPensionContributions. Their keys prefix every
        // child path.
        cache["ForeignPensionIncome"] = buildRegistry(pensionsFromAbroadFields())
        // One struct and one list. The list's elements are identified by countryCode.
        cache["ForeignIncome"] = buildRegistry(foreignEarningsFields())
        // The builder returns five lists plus submittedOn. lifeInsurance, capitalRedemption and
        // lifeAnnuity each receive a separate list from gainEventFields with the same contents.
        cache["InsurancePoliciesIncome"] = buildRegistry(savingsAndInvestmentFields())
        // The cache key is OtherIncome, while the heading and isSectionKey use otherIncomeSources.
        // The additionalIncome struct holds eight structs from incomeSourceStruct, so a leaf reads
        // "additionalIncome.miscellaneousIncome.amountBeforeTax".
        cache["OtherIncome"] = buildRegistry(otherIncomeFields())
        // The builder is seafarersFields, and its only data entry is the seafarers list.
        cache["OtherDeductions"] = buildRegistry(seafarersFields())
        // pensionSchemeFields places its shared provider list under two parents, so each provider
        // leaf is registered twice, under two different prefixes.
        cache["PensionCharges"] = buildRegistry(pensionSchemeFields())
        // A single mandatory pensionReliefs struct of five optional amounts, plus submittedOn.
        cache["PensionReliefs"] = buildRegistry(pensionReliefFields())
        // giftFields has no submittedOn entry, unlike most sections here, and both of its structs
        // hold optional doubles only.
        cache["CharitableGiving"] = buildRegistry(giftFields())
        // Four investment lists. Only vctSubscription leaves uniqueInvestmentRef optional, and
        // seedEnterpriseInvestment calls its name field companyName rather than name.
        cache["InvestmentReliefs"] = buildRegistry(investmentFields())
        // Seven structs or lists of reliefs. Each pairs an optional customerReference with one
        // mandatory amount or reliefClaimed.
        cache["OtherReliefs"] = buildRegistry(deductionFields())
        // Two single-amount structs and one list whose elements need countryCode, taxableAmount
        // and employmentLumpSum.
        cache["ForeignReliefs"] = buildRegistry(foreignIncomeFields())
        // Flat: four top-level entries, of which the NINO and the surname are mandatory.
        cache["MarriageAllowance"] = buildRegistry(spouseFields())
        // The taxAvoidance list requires an eight-digit srn and a taxYear of four digits, a hyphen
        // and two digits. class2Nics is a struct with one optional boolean.
        cache["Disclosures"] = buildRegistry(taxAvoidanceFields())
        // numberOfChildren has inclusive limits 1 and 99, so 0 lies below the range and 99 lies
        // inside it.
        cache["HighIncomeChildBenefit"] = buildRegistry(childBenefitFields())
        // Three flat entries. Only winterFuelPayment is mandatory, and source carries no pattern.
        cache["WinterFuelPaymentCharges"] = buildRegistry(winterFuelPaymentFields())
        // Three disposal lists and five structs. A top-level "losses" struct coexists with a
        // "losses" double in each list, so "losses" and "cryptoassets.losses" are different keys.
        // knownFieldNames reduces both to "losses".
        cache["OtherCapitalGains"] = buildRegistry(buildTaxGainsFields())
        // buildDisposalsList wraps one buildDisposals entry, so this registry's leaves sit under
        // "disposals.", for example "disposals.completionDate".
        cache["ResidentialPropertyDisposalsNonPPD"] = buildRegistry(buildDisposalsList())
        // The same disposals list appears one level lower here, under customerAddedDisposals, next
        // to that struct's own submittedOn. A leaf therefore reads
        // "customerAddedDisposals.disposals.completionDate".
        cache["ResidentialPropertyDisposalsNonPPDResponse"] =
            buildRegistry(buildCustomerAddedDisposals())
        // Two lists of property disposals. Each element is identified by a mandatory
        // ppdSubmissionId.
        cache["ResidentialPropertyDisposalsOverridePPD"] = buildRegistry(buildPropertyDisposals())
        // partnershipFields is registered flat here, so partnershipUtr, partnershipName and the
        // sub-structs are top-level keys.
        cache["Partnership"] = buildRegistry(partnershipFields())
        // The same partnershipFields list sits under the partnerships list, so every key gains the
        // prefix "partnerships.", for example "partnerships.partnershipUtr".
        cache["PartnershipIncome"] = buildRegistry(buildPartnerships())
        // buildCisDeductions without submissions, so each element lists fromDate, toDate,
        // contractorName, employerRef and periodData, and nothing else.
        cache["CISDeductions"] = buildRegistry(cisDeductionFields())
        // cisSummaryFields adds three top-level totals to the submission variant of cisDeductions.
        // totalDeductionAmount therefore exists both at top level and as
        // "cisDeductions.totalDeductionAmount".
        cache["CISResponse"] = buildRegistry(cisSummaryFields())
        // Nine flat VAT entries with no children, none of them mandatory.
        cache["VatReturnDS"] = buildRegistry(buildVatReturnSchema())
        // A single itsaStatusDetails list. This is the last section inserted, so it loses every
        // tie in bestMatchingSchema.
        cache["ItsaTestStatusList"] = buildRegistry(buildItsaStatusSchema())
    }

    /**
     * The accountName pattern takes 1 to 32 characters from letters, digits, space and the listed
     * punctuation, so an empty name or a 33-character one does not match. The list's elementNames
     * come out as "accountName,taxedUkInterest,untaxedUkInterest".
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
     * addFields turns this into twelve registry keys. These are submittedOn, securities and its
     * three children, and foreignInterest and its six children, for example
     * "foreignInterest.countryCode". The foreignInterest entry's elementNames list those six
     * children in this order.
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

    /**
     * Neither amount is mandatory, so a registry built from this list has no required entries.
     */
    private fun ukDividendsFields() = listOf(
        FieldDefinition("ukDividends", DataType.DOUBLE),
        FieldDefinition("otherUkDividends", DataType.DOUBLE)
    )

    /**
     * The four single-amount structs repeat one customerReference pattern of 1 to 90 characters,
     * and grossAmount is the mandatory field in each. The two lists require countryCode, three
     * capital letters, and taxableAmount.
     */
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
     * The list has three DATE children, of which only startDate is mandatory. ignore is its only
     * BOOLEAN child.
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
     * Three top-level entries, each delegating to another builder. The amendments list gets its
     * elementNames from employmentDetailsFields' keys, starting with "employerRef,employerName".
     */
    private fun employmentIncomeFields() = listOf(
        FieldDefinition("amendments", DataType.LIST, children = employmentDetailsFields()),
        FieldDefinition("nonPayeEmploymentIncome", DataType.STRUCT,
            children = tipsFields()),
        FieldDefinition("otherEmploymentIncome", DataType.STRUCT,
            children = buildEmploymentSchema())
    )

    /**
     * employerRef must be three digits, a slash, then 1 to 10 characters whose first is not a
     * space, so "123/AB456" fits and "123/ AB" does not. employerName must start with a
     * non-whitespace character and be 1 to 74 characters long. payrollId allows 0 to 35
     * characters, so an empty value matches its pattern.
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
            children = employmentFinancialDetailsFields()),
        FieldDefinition("studentLoanBenefitsInKind", DataType.STRUCT,
            children = payrolledBenefitFields()),
        FieldDefinition("directorshipAndDividendInformation", DataType.STRUCT,
            children = directorshipFields())
    )

    /**
     * Returns the cache itself typed as a read-only Map. knownFieldNames, below, reads this same
     * cache and is complete only because its declaration comes after the init block. It keeps just
     * the last path segment, so "securities.grossAmount" contributes "grossamount". A second name
     * after a comma, such as periodStartDate in "fromDate,periodStartDate", does not enter the set
     * through that entry, because only registry keys are read.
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

    // The name is lowercased before matching against the lowercased set
    fun isKnownField(fieldName: String): Boolean =
        knownFieldNames.contains(fieldName.lowercase())

    /**
     * Matches the section heading names from buildSectionHeadingSchema except quarterlyUpdates,
     * annualSummary, lossesandclaims and businessSourceAdjustableSummary. It also excludes
     * cumulativePeriodEnding and the identification fields. Which spellings count as a match is
     * decided by namesEquivalent.
     */
    fun isSectionKey(fieldName: String): Boolean {
        // Every branch yields true, so the order of these checks does not change the result. An
        // unknown name is compared against all 32 names before falling through to false.
        return when {
            namesEquivalent("selfEmployment", fieldName) -> true
            namesEquivalent("ukProperty", fieldName) -> true
            namesEquivalent("foreignProperty", fieldName) -> true
            namesEquivalent("vatReturns", fieldName) -> true
            namesEquivalent("taxLiabilityAdjustments", fieldName) -> true
            // No cache key carries this name. Savings data is registered under UkSavingsAccounts
            // and OtherSavings.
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
            // This heading name differs from OtherIncome, the cache key that holds these fields.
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
            // The fields behind this heading are registered under the PartnershipIncome cache key,
            // nested in the partnerships list.
            namesEquivalent("partnershipIncome", fieldName) -> true
            // cisDeductions is also the name of the list entry that buildCisDeductions creates
            // inside both CIS registries.
            namesEquivalent("cisDeductions", fieldName) -> true
            else -> false
        }
    }

    /**
     * NINumber is one of the two identification fields in the InternalData registry. It is not in
     * isSectionKey's list, so a caller can tell a NINumber cell from a section heading.
     */
    fun isNiNumber(fieldName: String): Boolean =
        namesEquivalent("NINumber", fieldName)

    /*
     * Field schemas for employment income, pensions from abroad, foreign earnings, savings and
     * investments, other income and seafarers.
     */

    private fun employmentFinancialDetailsFields(): List<FieldDefinition> = listOf(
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

    /**
     * Here the third positional argument is the pattern. countryCode and dblTaxationCountryCode
     * take three capital letters, and the reference-style fields take 1 to 90 characters.
     * taxableAmount and exemptEmployersPensionContribs use the named required flag, while
     * countryCode passes true as a fourth positional argument.
     */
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
     * earningsNotTaxableUK and amountInForeignCurrency are the amounts marked required by name.
     * countryCode again passes true as a fourth positional argument after its three-capital
     * pattern.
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
     * gainEventFields with the same refPattern, so all three share one item shape. voidedIsa
     * and foreign use the same reference pattern.
     */
    private fun savingsAndInvestmentFields(): List<FieldDefinition> {
        // This one pattern serves every customerReference and event field in this section. It
        // allows 1 to 90 characters from digits, letters, the listed accented range and
        // punctuation.
        val refPattern = "^[0-9a-zA-Z{\u00C0-\u02FF\u2019}\\- _&`():.'^]{1,90}$"
        // voidedIsa swaps the taxPaid boolean for a taxPaidAmount double and has no
        // deficiencyRelief. foreign has neither event nor yearsHeldSinceLastGain.
        return listOf(
            FieldDefinition("submittedOn", DataType.STRING),
            FieldDefinition("lifeInsurance", DataType.LIST, children = gainEventFields(refPattern)),
            FieldDefinition("capitalRedemption", DataType.LIST, children = gainEventFields(refPattern)),
            FieldDefinition("lifeAnnuity", DataType.LIST, children = gainEventFields(refPattern)),
            FieldDefinition(
                "voidedIsa", DataType.LIST, label = "Voided ISA",
                children = listOf(
                    customerReferenceField(refPattern),
                    eventField(refPattern),
                    FieldDefinition("taxPaidAmount", DataType.DOUBLE),
                    gainAmountField(),
                    yearsField("yearsHeld"),
                    yearsField("yearsHeldSinceLastGain")
                )
            ),
            FieldDefinition(
                "foreign", DataType.LIST,
                children = listOf(
                    customerReferenceField(refPattern),
                    gainAmountField(),
                    FieldDefinition("taxPaidAmount", DataType.DOUBLE),
                    yearsField("yearsHeld")
                )
            )
        )
    }

    /**
     * taxYearIncomeToBeTaxed takes four digits, a hyphen, then two digits. incomeSource and
     * nameOfShip accept any 1 to 105 characters except line breaks. Each additionalIncome entry
     * comes from incomeSourceStruct under its own key.
     */
    private fun otherIncomeFields(): List<FieldDefinition> {
        // The same reference pattern as in the insurance policies section, declared again locally.
        val refPattern = "^[0-9a-zA-Z{\u00C0-\u02FF\u2019}\\- _&`():.'^]{1,90}$"
        // Allows 1 to 105 characters of letters, digits, space and the listed punctuation.
        val businessNamePattern = "^[A-Za-z0-9 \\-,.&'\\\\/]{1,105}$"
        // The same character set as businessNamePattern but limited to 2 to 35 characters, so a
        // one-letter description does not match.
        val businessDescriptionPattern = "^[A-Za-z0-9 \\-,.&'\\\\/]{2,35}$"
        // The lookahead requires at least one non-whitespace character, so a value made only of
        // spaces fails even though space is in the character class. The class then allows 1 to 100
        // characters.
        val assetTypePattern = "^(?=.*\\S+)[0-9A-Za-z\u00C0-\u02FF\u2019\\\\\\- _&`():.'^]{1,100}$"
        // allOtherIncomeReceivedWhilstAbroad extends the usual foreign-income item with two
        // residential financial cost amounts. overseasIncomeAndGains and omittedForeignIncome each
        // hold a single required amount.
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
                    incomeSourceStruct("propertyIncomeDistributions"),
                    incomeSourceStruct("personalInsuranceBenefits"),
                    incomeSourceStruct("incomeFromUnauthorisedUnitTrust"),
                    incomeSourceStruct("profitsFromCertificateOfDeposit"),
                    incomeSourceStruct("nonCashBenefitsFromFormerEmployer"),
                    incomeSourceStruct("authorisedPaymentsFromOverseasPensionScheme"),
                    incomeSourceStruct("taxableAnnualPayments"),
                    incomeSourceStruct("miscellaneousIncome")
                )
            )
        )
    }

    /**
     * fromDate and toDate are both required DATE fields. The entries store no relation between
     * them, so nothing here orders one before the other.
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

    /*
     * Field schemas for the tax-year data sections.
     *
     * Each entry gives a field's key and type, and optionally a validation pattern,
     * whether the field is mandatory, lower/upper bounds, a display label and nested children.
     */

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

        // providerFields is one list object placed under two parents. addFields therefore
        // registers each provider leaf twice, under
        // "pensionSchemeOverseasTransfers.overseasSchemeProvider." and
        // "overseasPensionContributions.overseasSchemeProvider.". The pensionSchemeTaxReference
        // patterns take eight digits, an R and one letter, as in "12345678RA".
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
                    FieldDefinition("pensionSchemeTaxReference", DataType.LIST_STRING, pattern = "^\\d{8}R[a-zA-Z]$", mandatory = true),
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
        // Used for every uniqueInvestmentRef. It allows 1 to 90 characters.
        val idPattern = "^[0-9a-zA-Z{\u00c0-\u02ff\u2019}\\- _&`():.'^]{1,90}$"
        // Allows 1 to 105 characters, so a name may be longer than an investment reference. It is
        // used for both name and companyName.
        val namePattern = "^[0-9a-zA-Z{\u00c0-\u02ff'}\\- _&`():.'^]{1,105}$"
        // Only vctSubscription and eisSubscription get labels. The other two lists end up with an
        // empty displayName in addFields. reliefClaimed is mandatory in all four lists.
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
        // Covers customerReference and also natureOfTrade, so a trade description is limited to 1
        // to 90 characters from this set.
        val refPattern = "^[0-9a-zA-Z{\u00c0-\u02ff\u2019}\\- _&`():.'^]{1,90}$"
        // Any 1 to 105 characters except line breaks. It is used for names and for incomeSource.
        val namePattern = "^.{1,105}$"
        // The maintenance and loss lists add optional descriptive fields, including a DATE, around
        // their mandatory amount.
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
        // Nine characters: a two-letter prefix, six digits and a final letter A to D. The negative
        // lookahead rejects the listed prefix pairs, a first letter from D, F, I, Q, U, V and a
        // second letter from D, F, I, O, Q, U, V, so a value starting "GB" or "DA" fails.
        val ninoPattern = "^((?!(BG|GB|KN|NK|NT|TN|ZZ)|(D|F|I|Q|U|V)[A-Z]|[A-Z](D|F|I|O|Q|U|V))[A-Z]{2})[0-9]{6}[A-D]$"
        // Requires at least one non-whitespace character and 1 to 35 characters in total. It is
        // used for both the first name and the surname.
        val namePattern = "^(?=.*\\S).{1,35}$"
        // Only the NINO gets a label. The other three fall back to an empty displayName in
        // addFields.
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

    /*
     * Field schema definitions describing the structure, validation patterns and
     * required flags of the submitted data.
     */

    private fun buildTaxGainsFields(): List<FieldDefinition> = listOf(
        FieldDefinition(
            name = "submittedOn",
            type = STRING
        ),
        FieldDefinition(
            name = "cryptoassets",
            type = LIST,
            childFields = listOf(
            numberOfDisposalsField(),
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
            numberOfDisposalsField(),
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
            numberOfDisposalsField(),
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
     * Wraps the single disposals entry so that the NonPPD section gets it at top level.
     * buildDisposals builds a fresh object on each call.
     */
    private fun buildDisposalsList(): List<FieldDefinition> = listOf(buildDisposals())

    /**
     * Places the disposals shape one level down under customerAddedDisposals, beside that struct's
     * own submittedOn.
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
     * The disposals list is required. Each element bounds numberOfDisposals to 1 through 9999
     * inclusive, a tighter upper limit than numberOfDisposalsField gives the capital gains lists.
     * Each claimOrElectionCodes string must be one of nine three-letter codes.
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
     * In singlePropertyDisposals the dates, the cost amounts and the relief amounts are required,
     * whereas multiplePropertyDisposals requires only ppdSubmissionId. Both ppdSubmissionId
     * entries take exactly twelve letters or digits.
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
     * Reuses partnershipFields as the element children, so the partnerships list's elementNames
     * start with "partnershipUtr,partnershipName,startDate".
     */
    private fun buildPartnerships(): List<FieldDefinition> = listOf(
        FieldDefinition(
            name = "partnerships",
            type = LIST,
        childFields = partnershipFields()
        )
    )

    // Field lists for the partnership, CIS deduction and summary, tips, payrolled benefit,
    // directorship, expense and trade union payment schemas.

    private fun partnershipFields(): List<FieldSpec> {
        // tradeDescription takes 1 to 30 characters. Within tradingOrProfessionalProfits,
        // shareOfProfitOrLoss, adjustedProfit and shareOfTaxableProfit are mandatory, while every
        // loss amount is optional.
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

        // Two booleans and one amount, each with its own description text.
        val nationalInsuranceContributions = FieldSpec(
            "nationalInsuranceContributions",
            DataType.STRUCT,
            fields = listOf(
                FieldSpec("voluntaryClass2Nics", DataType.BOOLEAN, description = "Voluntary Class 2 NICs"),
                FieldSpec("class4Exemption", DataType.BOOLEAN, description = "Class 4 Exemption"),
                FieldSpec("adjustmentToProfitsForClass4", DataType.DOUBLE, description = "Adjustment To Profits For Class 4")
            )
        )

        // Eight optional amounts, none of them mandatory.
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

        // Eight optional amounts. They include the residential finance cost pair that also appears
        // under otherUntaxedForeignIncome.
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

        // Seven optional amounts. lossesBroughtForward and carryForwardLosses recur under other
        // structs, so only the parent prefix tells them apart.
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

        // Four optional amounts.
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

        // Ten optional amounts, the most of any struct built here.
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

        // One of two structs here whose only child is mandatory; the other is
        // totalTaxedAndUntaxedIncome.
        val totalUntaxedIncomeExcludingSavings = FieldSpec(
            "totalUntaxedIncomeExcludingSavings",
            DataType.STRUCT,
            fields = listOf(
                FieldSpec("shareOfTotalUntaxedIncomeExcludingSavings", DataType.DOUBLE, mandatory = true)
            )
        )

        // Eight optional amounts, pairing each income share with its foreign tax and a total.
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

        // Its single child is mandatory.
        val totalTaxedAndUntaxedIncome = FieldSpec(
            "totalTaxedAndUntaxedIncome",
            DataType.STRUCT,
            fields = listOf(
                FieldSpec("shareOfTotalTaxedAndUntaxedIncome", DataType.DOUBLE, mandatory = true)
            )
        )

        // Four optional tax-paid amounts. Only the CIS share carries a description.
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

        // partnershipUtr must be exactly ten digits, and partnershipName must be 1 to 105
        // characters. Both are mandatory. The structs built above follow the five plain fields in
        // this order, which is also the order of the partnerships list's elementNames.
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

    /**
     * The plain CIS section: deductions with neither totals nor submission details.
     */
    private fun cisDeductionFields(): List<FieldSpec> {
        // A one-element list, so the registry's top level holds only cisDeductions.
        return listOf(buildCisDeductions(withSubmissions = false))
    }

    /**
     * The CIS response carries totals at two levels.
     */
    private fun cisSummaryFields(): List<FieldSpec> {
        // These three top-level totals repeat the names that buildCisDeductions adds to each
        // deduction when withSubmissions is true.
        val totals = listOf(
            FieldSpec("totalDeductionAmount", DataType.DOUBLE),
            FieldSpec("totalCostOfMaterials", DataType.DOUBLE),
            FieldSpec("totalGrossAmountPaid", DataType.DOUBLE)
        )
        // The submission variant: each element gains totals, and each period gains submission
        // details.
        val cisDeductions = buildCisDeductions(withSubmissions = true)
        // Adding an element to a list gives the three totals followed by cisDeductions, four
        // top-level entries in all.
        return totals + cisDeductions
    }

    // With submissions, each deduction also carries its totals and each period its submission details.
    private fun buildCisDeductions(withSubmissions: Boolean): FieldSpec {
        // Per-deduction totals, added to each cisDeductions element only when withSubmissions is
        // true.
        val summaryRules = listOf(
            FieldSpec("totalDeductionAmount", DataType.DOUBLE),
            FieldSpec("totalCostOfMaterials", DataType.DOUBLE),
            FieldSpec("totalGrossAmountPaid", DataType.DOUBLE)
        )
        // source accepts exactly "contractor" or "customer". submissionDate and source are
        // mandatory, submissionId is not. These are appended to each periodData element only when
        // submissions are included.
        val submissionRules = listOf(
            FieldSpec("submissionDate", DataType.STRING, mandatory = true),
            FieldSpec("submissionId", DataType.STRING),
            FieldSpec("source", DataType.STRING, regex = "^(contractor|customer)$", mandatory = true)
        )
        // periodData is a mandatory list. Its elementNames follow the order of the adds below, so
        // with submissions they end with "submissionDate,submissionId,source".
        val periodData = FieldSpec(
            "periodData",
            DataType.LIST,
            mandatory = true,
            fields = buildList {
                // deductionFromDate and deductionToDate are the two mandatory period fields in
                // both variants.
                add(FieldSpec("deductionFromDate", DataType.DATE, mandatory = true))
                add(FieldSpec("deductionToDate", DataType.DATE, mandatory = true))
                add(FieldSpec("deductionAmount", DataType.DOUBLE))
                add(FieldSpec("costOfMaterials", DataType.DOUBLE))
                add(FieldSpec("grossAmountPaid", DataType.DOUBLE))
                // Without submissions each period has five fields. With them it has eight.
                if (withSubmissions) {
                    // Appended after grossAmount, so the period amounts come before the submission
                    // details.
                    addAll(submissionRules)
                }
            }
        )
        // The element fields of cisDeductions, in the order that becomes its elementNames.
        val listRules = buildList {
            add(FieldSpec("fromDate", DataType.DATE, mandatory = true))
            add(FieldSpec("toDate", DataType.DATE, mandatory = true))
            // contractorName needs at least one non-whitespace character and 1 to 105 characters.
            add(FieldSpec("contractorName", DataType.STRING, regex = "^(?=.*\\S).{1,105}$"))
            // The same employerRef pattern as in the employment schemas, but mandatory here.
            add(FieldSpec("employerRef", DataType.STRING, regex = "^[0-9]{3}\\/[^ ].{0,9}$", mandatory = true))
            // With submissions, the three totals go between employerRef and periodData, giving
            // eight element fields. Without them the element has five.
            if (withSubmissions) {
                addAll(summaryRules)
            }
            // periodData is added last in both variants.
            add(periodData)
        }
        // Both CIS registries name this entry cisDeductions and mark it mandatory.
        return FieldSpec(
            "cisDeductions",
            DataType.LIST,
            fields = listRules,
            mandatory = true,
            description = "CIS Deductions"
        )
    }

    /**
     * tips is the only field under nonPayeEmploymentIncome in EmploymentIncome.
     */
    private fun tipsFields(): List<FieldSpec> {
        return listOf(FieldSpec("tips", DataType.DOUBLE))
    }

    /**
     * Used only as the studentLoanBenefitsInKind struct inside each employment amendment.
     */
    private fun payrolledBenefitFields(): List<FieldSpec> {
        return listOf(
            FieldSpec("submittedOn", DataType.STRING),
            FieldSpec("payrolledBenefits", DataType.DOUBLE)
        )
    }

    /**
     * Only companyDirector is mandatory. companyName and companyNumber carry no pattern.
     */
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
     * source must be exactly "hmrcHeld" or "user". submittedOn and dateIgnored are STRING entries
     * rather than DATE ones.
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
        // 1 to 90 characters. It is the same pattern as the references in the insurance and
        // deduction sections.
        val customerReferencePattern = "^[0-9a-zA-Z{\u00c0-\u02ff\u2019}\\- _&`():.'^]{1,90}$"
        // Both structs pair an optional customerReference with a mandatory expenseAmount.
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

    /*
     * SchemaDefinitions
     * Hardcoded field schemas. Each entry names a field, its data type, an
     * optional validation regex, whether it is required and, for
     * [DataType.STRUCT] and [DataType.LIST] fields, its child fields.
     */

    private fun buildEmploymentSchema(): List<FieldDefinition> {
        // Three digits, a slash, then a non-space character and up to nine more, so 5 to 14
        // characters in total.
        val employerRefRegexValue = "^[0-9]{3}\\/[^ ].{0,9}$"
        // 1 to 105 characters from digits, letters, the accented range and the listed punctuation.
        // It is used for employerName.
        val generalNameRegexValue = "^[0-9a-zA-Z{\u00C0-\u02FF'}\\- _&`():.'^]{1,105}$"
        // The same character set, capped at 90 characters. It is used for share classes and
        // customer references.
        val descriptionRegexValue = "^[0-9a-zA-Z{\u00C0-\u02FF'}\\- _&`():.'^]{1,90}$"

        // schemePlanType accepts emi, csop, saye or other for share options, and sip or other for
        // share awards. employerRef is optional in both share lists but required in lumpSums.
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
     * Nine flat entries with no pattern. findStruct on this section returns all nine as fields.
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
     * Every heading is a SECTION_HEADING entry with no children, so each becomes a dot-free
     * registry key. lossesandclaims is written all in lower case, unlike the other headings.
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
     * Holds one list. Each of its four children is optional.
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
        // The "other,otherIncome" key registers as "periodIncome.other", and otherIncome is passed
        // on as an alias. periodExpenses and periodDisallowableExpenses list the same fifteen
        // expense names, the second set with a Disallowable suffix. consolidatedExpenses appears
        // only in the first.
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

    // Field schemas for the adjustments, allowances, losses, carry-back, business sources,
    // profit and loss and totals sections.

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
     * applyFirst takes exactly "carry-sideways" or "carry-back". Every claim amount is optional.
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
     * submittedOn plus one struct of three optional decreases.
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
     * businessSources is the only top-level entry and is required. Inside each element, businessId
     * and typeOfBusiness are required.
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

    /**
     * Each signedField spans -9.999999999999E10 to orMoreDesc, and each nonNegativeField spans 0
     * to orMoreDesc. "income" may therefore be negative while "expenses" may not. For example,
     * -5.0 lies below the expenses lower limit of 0.
     */
    private fun buildProfitAndLossSchema(): List<FieldDefinition> {

        // The same pair is passed to every signedField and nonNegativeField call below,
        // so changing it moves the bound on every field in this schema at once. 9.999999999999E10
        // is 99,999,999,999.99, the largest two-decimal value below 10^11. Its second element is
        // true, as on the tradingIncomeAllowance bounds in the allowances schema.
        val orMoreDesc: Pair<Double, Boolean> = Pair(
                9.999999999999E10, true
        )

        // total, profit and loss are required structs. Inside them, income, expenses, net and
        // taxable are passed true. additions, deductions, accountingAdjustments, adjusted and
        // outstandingBusinessIncome are optional.
        return listOf(

                // Total
                FieldDefinition(
                    "total", DataType.STRUCT, required = true,
                    children = listOf(
                            signedField(orMoreDesc, "income", true),
                            nonNegativeField(orMoreDesc, "expenses", true),
                            nonNegativeField(orMoreDesc, "additions"),
                            signedField(orMoreDesc, "deductions"),
                            nonNegativeField(orMoreDesc, "accountingAdjustments")
                    )
                ),

                // Profit
                FieldDefinition(
                    "profit", DataType.STRUCT, required = true,
                    children = listOf(
                            signedField(orMoreDesc, "net", true),
                            signedField(orMoreDesc, "taxable", true),
                            signedField(orMoreDesc, "adjusted")
                    )
                ),

                // Loss
                FieldDefinition(
                    "loss", DataType.STRUCT, required = true,
                    children = listOf(
                            signedField(orMoreDesc, "net", true),
                            signedField(orMoreDesc, "taxable", true)
                    )
                ),

                signedField(orMoreDesc, "outstandingBusinessIncome")
        )

    }

    /**
     * Used only by selfEmploymentFields, which calls it twice, and each call yields a new list.
     * Each total, such as totalExpenses, sits at the same level as the struct it sums.
     */
    private fun buildTotalsSchema(): List<FieldDefinition> {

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


    /**
     * Used at top level for SEBSAdjustments and as the adjustments struct in selfEmploymentFields.
     * Here consolidatedExpenses is the last expense entry, and additions has no consolidated
     * counterpart.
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
     * metadata and inputs are descriptive structs. The three structs after them make this registry
     * hold each totals leaf twice and each adjustment leaf once.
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
     * Only the ukProperty wrapper differs from ukPropertyBodyFields.
     */
    private fun ukPropertyFields(): List<FieldDefinition> = listOf(
        FieldDefinition("ukProperty", DataType.STRUCT, children = ukPropertyBodyFields())
    )

    /**
     * The property body without a ukProperty wrapper. summaryFields places it directly under
     * adjustments.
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
     * Compared with the adjustments body, the totals add rarRentReceived,
     * broughtFwdResidentialFinancialCost, the additions and deductions structs and a total beside
     * each struct.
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
        // Both summary structs receive the same totals object, and addFields walks it once per
        // parent, so both prefixes get every totals leaf.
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
     * Wraps the foreign property body in a foreignProperty struct for FPBSAdjustments.
     */
    private fun foreignPropertyFields(): List<FieldDefinition> = listOf(
        FieldDefinition("foreignProperty", DataType.STRUCT, children = foreignPropertyBodyFields())
    )

    /**
     * A per-property list inside the body, with each element identified by propertyId.
     * zeroAdjustments sits outside the list, at body level.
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

        // The adjustments struct uses foreignPropertyBodyFields. That body's propertyLevelDetail
        // has no totals, netProfit or deductions, unlike the propertyLevelFields used in the
        // summaries.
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
    private fun ukPropertyPeriodBodyFields(): List<FieldDefinition> = listOf(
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

    // Builds the field schemas for the property and related sections, turns them
    // into message maps, and finds the schema that best matches a set of keys or a
    // struct name.

    fun bestMatchingSchema(keys: Set<String>): String {
        // Name of the section with the highest count so far.
        var best: String = ""
        // Starts at zero, so a section must count at least one key to be chosen. When none does,
        // best keeps its initial value.
        var maxCount = 0
        // Walks the sections in insertion order.
        for ((name, schema) in cache) {
            // countKeysIn is defined on ValueMapRegistry. This method relies only on the number it
            // returns.
            val count = schema.countKeysIn(keys)
            // The comparison is strict, so a later section with an equal count does not replace an
            // earlier one. If InternalData and OtherSavings both count 3, InternalData is
            // returned.
            if (count > maxCount) {
                maxCount = count
                best = name
            }
        }
        return best
    }

    /**
     * Returns a [DataStruct] built from the schema whose key matches the part of
     * [name] before the first dot, or null if no schema matches.
     */
    fun findStruct(name: String): DataStruct? {
        // limit = 2 splits at the first dot only, so "OtherSavings.securities.netAmount" gives
        // "OtherSavings". A name without a dot is used whole.
        val inName = name.split(".", limit = 2)[0]
        // The first cache entry, in insertion order, whose key namesEquivalent accepts wins. Later
        // equivalent keys are never tried.
        val match = cache.entries.firstOrNull {
            ValueMatcher.namesEquivalent(inName, it.key)
        }
        // The full name, not just inName, goes to buildStruct, which uses the part after the first
        // dot to pick a nested struct.
        return if (match != null) {
            buildStruct(name, match.value)
        } else null
    }

    /**
     * ukProperty is the one mandatory top-level entry. Within adjustments, nonResidentLandlord and
     * rentARoom.jointlyLet are mandatory booleans.
     */
    private fun ukPropertyAllowAndAdjustFields(): List<FieldSpec> = listOf(

        FieldSpec(
            key        = "submittedOn",
            dataType = DataType.STRING,
        ),

        FieldSpec(
            key         = "ukProperty",
            dataType    = DataType.STRUCT,
            mandatory   = true,
            children    = listOf(
                FieldSpec(
                    key         = "adjustments",
                    dataType    = DataType.STRUCT,
                    children    = listOf(
                        FieldSpec(
                            key         = "balancingCharge",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "privateUseAdjustment",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "businessPremisesRenovationAllowanceBalancingCharges",
                            dataType    = DataType.DOUBLE,
                            displayName = "BPRA Balancing Charges",
                        ),
                        FieldSpec(
                            key         = "nonResidentLandlord",
                            dataType    = DataType.BOOLEAN,
                            mandatory   = true,
                        ),
                        FieldSpec(
                            key         = "rentARoom",
                            dataType    = DataType.STRUCT,
                            displayName = "Rent a Room",
                            children    = listOf(
                                FieldSpec(
                                    key         = "jointlyLet",
                                    dataType    = DataType.BOOLEAN,
                                    mandatory   = true,
                                ),
                            ),
                        ),
                    ),
                ),
                FieldSpec(
                    key         = "allowances",
                    dataType    = DataType.STRUCT,
                    children    = listOf(
                        FieldSpec(
                            key         = "annualInvestmentAllowance",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "businessPremisesRenovationAllowance",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "otherCapitalAllowance",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "costOfReplacingDomesticItems",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "propertyIncomeAllowance",
                            dataType    = DataType.DOUBLE,
                            minLimit    = Pair(0.0, true),
                            maxLimit    = Pair(1000.0, true),
                        ),
                        FieldSpec(
                            key         = "zeroEmissionsCarAllowance",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "structuredBuildingAllowance",
                            dataType    = DataType.LIST,
                            children    = listOf(
                                FieldSpec(
                                    key         = "amount",
                                    dataType    = DataType.DOUBLE,
                                    mandatory   = true,
                                ),
                                FieldSpec(
                                    key         = "firstYear",
                                    dataType    = DataType.STRUCT,
                                    children    = listOf(
                                        FieldSpec(
                                            key         = "qualifyingDate",
                                            dataType    = DataType.DATE,
                                            mandatory   = true,
                                        ),
                                        FieldSpec(
                                            key         = "qualifyingAmountExpenditure",
                                            dataType    = DataType.DOUBLE,
                                            mandatory   = true,
                                        ),
                                    ),
                                ),
                                FieldSpec(
                                    key         = "building",
                                    dataType    = DataType.STRUCT,
                                    mandatory   = true,
                                    children    = listOf(
                                        FieldSpec(
                                            key         = "name",
                                            dataType    = DataType.STRING,
                                        ),
                                        FieldSpec(
                                            key         = "number",
                                            dataType    = DataType.STRING,
                                        ),
                                        FieldSpec(
                                            key         = "postcode",
                                            dataType    = DataType.STRING,
                                            mandatory   = true,
                                        ),
                                    ),
                                ),
                            ),
                        ),
                        FieldSpec(
                            key         = "enhancedStructuredBuildingAllowance",
                            dataType    = DataType.LIST,
                            children    = listOf(
                                FieldSpec(
                                    key         = "amount",
                                    dataType    = DataType.DOUBLE,
                                    mandatory   = true,
                                ),
                                FieldSpec(
                                    key         = "firstYear",
                                    dataType    = DataType.STRUCT,
                                    children    = listOf(
                                        FieldSpec(
                                            key         = "qualifyingDate",
                                            dataType    = DataType.DATE,
                                            mandatory   = true,
                                        ),
                                        FieldSpec(
                                            key         = "qualifyingAmountExpenditure",
                                            dataType    = DataType.DOUBLE,
                                            mandatory   = true,
                                        ),
                                    ),
                                ),
                                FieldSpec(
                                    key         = "building",
                                    dataType    = DataType.STRUCT,
                                    mandatory   = true,
                                    children    = listOf(
                                        FieldSpec(
                                            key         = "name",
                                            dataType    = DataType.STRING,
                                        ),
                                        FieldSpec(
                                            key         = "number",
                                            dataType    = DataType.STRING,
                                        ),
                                        FieldSpec(
                                            key         = "postcode",
                                            dataType    = DataType.STRING,
                                            mandatory   = true,
                                        ),
                                    ),
                                ),
                            ),
                        ),
                    ),
                ),
            ),
        ),
    )

    /**
     * foreignProperty is an optional list here. Its allowances omit the renovation allowance and
     * the enhanced building allowance list that the UK version has.
     */
    private fun foreignPropertyAllowAndAdjustFields(): List<FieldSpec> = listOf(

        FieldSpec(
            key         = "submittedOn",
            dataType    = DataType.STRING,
        ),

        FieldSpec(
            key         = "foreignProperty",
            dataType    = DataType.LIST,
            children    = listOf(
                FieldSpec(
                    key         = "propertyId",
                    dataType    = DataType.STRING,
                ),
                FieldSpec(
                    key         = "adjustments",
                    dataType    = DataType.STRUCT,
                    children    = listOf(
                        FieldSpec(
                            key         = "privateUseAdjustment",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "balancingCharge",
                            dataType    = DataType.DOUBLE,
                        ),
                    ),
                ),
                FieldSpec(
                    key         = "allowances",
                    dataType    = DataType.STRUCT,
                    children    = listOf(
                        FieldSpec(
                            key         = "annualInvestmentAllowance",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "costOfReplacingDomesticItems",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "otherCapitalAllowance",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "zeroEmissionsCarAllowance",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "propertyIncomeAllowance",
                            dataType    = DataType.DOUBLE,
                            minLimit    = Pair(0.0, true),
                            maxLimit    = Pair(1000.0, true),
                        ),
                        FieldSpec(
                            key         = "structuredBuildingAllowance",
                            dataType    = DataType.LIST,
                            children    = listOf(
                                FieldSpec(
                                    key         = "amount",
                                    dataType    = DataType.DOUBLE,
                                    mandatory   = true,
                                ),
                                FieldSpec(
                                    key         = "firstYear",
                                    dataType    = DataType.STRUCT,
                                    children    = listOf(
                                        FieldSpec(
                                            key         = "qualifyingDate",
                                            dataType    = DataType.DATE,
                                            mandatory   = true,
                                        ),
                                        FieldSpec(
                                            key         = "qualifyingAmountExpenditure",
                                            dataType    = DataType.DOUBLE,
                                            mandatory   = true,
                                        ),
                                    ),
                                ),
                                FieldSpec(
                                    key         = "building",
                                    dataType    = DataType.STRUCT,
                                    mandatory   = true,
                                    children    = listOf(
                                        FieldSpec(
                                            key         = "name",
                                            dataType    = DataType.STRING,
                                        ),
                                        FieldSpec(
                                            key         = "number",
                                            dataType    = DataType.STRING,
                                        ),
                                        FieldSpec(
                                            key         = "postcode",
                                            dataType    = DataType.STRING,
                                            mandatory   = true,
                                        ),
                                    ),
                                ),
                            ),
                        ),
                    ),
                ),
            ),
        ),
    )

    /**
     * All six children are optional strings or a date. Only the list itself is mandatory.
     */
    private fun foreignPropertyDetailsFields(): List<FieldSpec> = listOf(

        FieldSpec(
            key         = "foreignPropertyDetails",
            dataType    = DataType.LIST,
            mandatory   = true,
            children    = listOf(
                FieldSpec(
                    key         = "submittedOn",
                    dataType    = DataType.STRING,
                ),
                FieldSpec(
                    key         = "propertyId",
                    dataType    = DataType.STRING,
                ),
                FieldSpec(
                    key         = "propertyName",
                    dataType    = DataType.STRING,
                ),
                FieldSpec(
                    key         = "countryCode",
                    dataType    = DataType.STRING,
                ),
                FieldSpec(
                    key         = "endDate",
                    dataType    = DataType.DATE,
                ),
                FieldSpec(
                    key         = "endReason",
                    dataType    = DataType.STRING,
                ),
            ),
        ),
    )

    /**
     * Compared with foreignPropertyBodyFields, income here holds a nested rentIncome struct, two
     * tax amounts and a foreignTaxCreditRelief boolean.
     */
    private fun periodicForeignPropertyFields(): List<FieldSpec> = listOf(

        FieldSpec(
            key         = "submittedOn",
            dataType    = DataType.STRING,
        ),
        FieldSpec(
            key         = "fromDate,periodStartDate",
            dataType    = DataType.DATE,
        ),
        FieldSpec(
            key         = "toDate,periodEndDate",
            dataType    = DataType.DATE,
        ),
        FieldSpec(
            key         = "foreignProperty",
            dataType    = DataType.LIST,
            mandatory   = true,
            children    = listOf(
                FieldSpec(
                    key         = "propertyId",
                    dataType    = DataType.STRING,
                ),
                FieldSpec(
                    key         = "income",
                    dataType    = DataType.STRUCT,
                    children    = listOf(
                        FieldSpec(
                            key         = "rentIncome",
                            dataType    = DataType.STRUCT,
                            children    = listOf(
                                FieldSpec(
                                    key         = "rentAmount",
                                    dataType    = DataType.DOUBLE,
                                ),
                            ),
                        ),
                        FieldSpec(
                            key         = "foreignTaxCreditRelief",
                            dataType    = DataType.BOOLEAN,
                        ),
                        FieldSpec(
                            key         = "premiumsOfLeaseGrant",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "otherPropertyIncome",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "foreignTaxPaidOrDeducted",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "specialWithholdingTaxOrUkTaxPaid",
                            dataType    = DataType.DOUBLE,
                        ),
                    ),
                ),
                FieldSpec(
                    key         = "expenses",
                    dataType    = DataType.STRUCT,
                    children    = listOf(
                        FieldSpec(
                            key         = "premisesRunningCosts",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "repairsAndMaintenance",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "financialCosts",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "professionalFees",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "travelCosts",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "costOfServices",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "other",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "residentialFinancialCost",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "broughtFwdResidentialFinancialCost",
                            dataType    = DataType.DOUBLE,
                        ),
                        FieldSpec(
                            key         = "consolidatedExpenses",
                            dataType    = DataType.DOUBLE,
                        ),
                    ),
                ),
            ),
        ),
    )

    /**
     * Starts from an empty registry and an empty prefix, so top-level keys carry no leading dot.
     */
    private fun buildRegistry(specs: List<FieldSpec>): ValueMapRegistry {
        val result = ValueMapRegistry()
        // All entries of one section end up in this single registry, and the recursion goes as
        // deep as the schema nests.
        addFields(specs, "", result)
        return result
    }

    /**
     * Walks specs depth first, putting each entry before its children, so a parent's key is
     * already present when its children are added.
     */
    private fun addFields(
        specs: List<FieldSpec>,
        prefix: String,
        target: ValueMapRegistry
    ) {
        // The order of specs sets the order of the puts and, for lists, the order of the names in
        // elementNames.
        for (spec in specs) {
            // For example, "toDate,periodEndDate" gives "toDate", and a key without a comma is
            // used whole.
            val baseKey = spec.key.substringBefore(',')
            // At depth, prefix is the parent's full key, so "securities" plus "grossAmount" gives
            // "securities.grossAmount".
            val fullKey = if (prefix.isEmpty()) baseKey else "$prefix.$baseKey"
            // Keys after the first comma are alternative names for the field
            val altKeys = spec.key.split(",").drop(1).map(String::trim)
            // Lists differ from every other type in two ways: they record elementNames, and they
            // take no min or max limits.
            if (spec.dataType == DataType.LIST) {
                // Only the first name of each child key is used, so a child key "a,b" contributes
                // "a". For foreignInterest the result begins "countryCode,amountBeforeTax".
                val keys = spec.children.map { it.key.substringBefore(',') }
                // A null displayName becomes an empty string.
                target.put(fullKey, ValueMap(
                    name = baseKey,
                    displayName = spec.displayName ?: "",
                    mapType = MapType.LABEL,
                    dataType = DataType.LIST,
                    elementNames = keys.joinToString(","),
                    mandatory = spec.mandatory,
                    validPattern = spec.pattern,
                    aliases = altKeys
                ))
                // Populate the list item with its element children
                addFields(spec.children, fullKey, target)
            } else {
                // Structs, scalars and LIST_STRING entries take this branch. minLimit and maxLimit
                // pairs become ValueLimit objects, and a missing pair leaves that limit null.
                target.put(fullKey, ValueMap(
                    name = baseKey,
                    displayName = spec.displayName ?: "",
                    mapType = MapType.LABEL,
                    dataType = spec.dataType,
                    mandatory = spec.mandatory,
                    validPattern = spec.pattern,
                    minVal = spec.minLimit?.let { (value, inclusive) -> ValueLimit(value, inclusive) },
                    maxVal = spec.maxLimit?.let { (value, inclusive) -> ValueLimit(value, inclusive) },
                    aliases = altKeys
                ))
                // In these schemas only structs reach this branch with children. Scalars have no
                // children and stop the recursion.
                if (spec.children.isNotEmpty()) {
                    // A struct's children take the struct's full key as their prefix, just as list
                    // children do.
                    addFields(spec.children, fullKey, target)
                }
            }
        }
    }

    /**
     * Returns a DataStruct whose field map holds one level of ValueMaps with null cells. The path
     * after the first dot of rawClassName picks that level.
     */
    private fun buildStruct(rawClassName: String, registry: ValueMapRegistry): DataStruct {

        // A LinkedHashMap keeps the fields in the registry's iteration order.
        val fields = LinkedHashMap<ValueMap, DataCell?>()

        // Empty when rawClassName has no dot. "OtherSavings.securities" gives "securities", and
        // "A.b.c" gives "b.c".
        val searchKey = rawClassName.substringAfter('.', "")

            if (searchKey.length > 0) {

                // The trailing dot stops "securities" from also matching a sibling key such as
                // "securitiesX".
                val sk2 = "$searchKey."
                // Keeps every descendant of the requested path and strips the prefix, so
                // "securities.grossAmount" becomes "grossAmount". Deeper descendants keep their
                // remaining dots.
                val kids = registry.values.filterKeys { key -> key.startsWith(sk2) }
                        .mapKeys { (key, _) -> key.removePrefix(sk2) }.toMutableMap()
                // Only keys with no dot left are direct children. For OtherSavings.securities they
                // are taxTakenOff, grossAmount and netAmount.
                kids.forEach { (key, value) ->
                    if (!key.contains('.')) {
                        // null marks a cell that has no value yet.
                        fields.put(value, null)
                    }
                }

                // The last segment names the struct, so "EmploymentIncome.amendments.employment"
                // yields "employment".
                val className = rawClassName.substringAfterLast('.')

                // The returned registry holds the stripped keys of all descendants, not just the
                // direct children placed in fields.
                return  DataStruct (className, ValueMapRegistry (kids), DataFieldMap(fields) )

            }

            // searchKey is always empty at this point, because a non-empty one returned above, so
            // the first test below passes for every key.
            val startsWith = searchKey
            registry.values.forEach { key, value ->
                if ( startsWith.length ==0 || key.startsWith(startsWith)) {
                    // The parent path is empty for a top-level key, while "securities.grossAmount"
                    // has the parent "securities".
                    val parent = key.substringBeforeLast('.', missingDelimiterValue = "")
                    // Skip values nested inside a struct or list other than the one asked for
                    if (!(!ValueMatcher.namesEquivalent(parent, startsWith) && (registry.values[parent]?.dataType == DataType.STRUCT || registry.values[parent]?.dataType == DataType.LIST))) {
                        // For OtherSavings this keeps submittedOn, securities and foreignInterest,
                        // because the registry holds no entry under the empty parent key. It drops
                        // "securities.grossAmount", whose parent is a STRUCT, unless
                        // namesEquivalent accepts "securities" as matching the empty search key.
                        fields.put(value, null)
                    }
                }
            }

        // The whole section registry goes with the struct, which keeps the raw class name.
        return DataStruct(rawClassName, registry, DataFieldMap(fields))
    }

    /**
     * Like findStruct but never returns null. On a miss it searches the STRUCT entries of every
     * section by suffix, and throws if none matches.
     */
    fun requireStruct(rawClassName: String): DataStruct {
        // A section-name match takes precedence over any suffix match.
        findStruct(rawClassName)?.let {
            return it
        }
        // forEach is inline, so the return inside it leaves requireStruct at the first match, in
        // cache insertion order.
        cache.values.forEach { registry ->
                val holdingStructs = registry.values.filter { (_, vm) -> vm.dataType == DataType.STRUCT }

                // A case-insensitive suffix test under Locale.ROOT that ignores dot boundaries, so
                // "income" matches "periodIncome" as well as "adjustments.income". Only STRUCT
                // entries are tested, so a LIST such as "foreignInterest" is never found here.
                holdingStructs.forEach { (holdingStruct, vm) ->
                    if (holdingStruct.lowercase(java.util.Locale.ROOT).endsWith(rawClassName.lowercase(java.util.Locale.ROOT))) {
                        // We have a match
                        val fields = LinkedHashMap<ValueMap, DataCell?>()

                        // Unlike in buildStruct, the keys keep their full path, so this registry
                        // holds "periodIncome.turnover" rather than "turnover".
                        val holds = registry.values.filterKeys { key -> key.startsWith("$holdingStruct." ) }.toMutableMap()
                        // Only direct children go into fields. They are found by stripping the
                        // prefix and checking that no dot remains.
                        holds.forEach { (k, hv) ->
                            if(!k.removePrefix("$holdingStruct.").contains( '.')) {
                                fields.put(hv, null)
                            }
                        }

                        // The DataStruct is named with the requested name, not the path that
                        // matched.
                        return DataStruct(rawClassName, ValueMapRegistry(holds), DataFieldMap( fields))
                    }
            }
        }

        // A plain Exception, so a caller has to catch Exception to handle a miss.
        throw Exception("No value mapping found for $rawClassName")
    }

    /**
     * Shared by the gain event, voided ISA and foreign gain items. It is optional, because no
     * mandatory flag is passed.
     */
    private fun customerReferenceField(pattern: String): MapEntry =
        MapEntry("customerReference", DataType.STRING, pattern)

    /**
     * Takes the same pattern argument as customerReferenceField.
     */
    private fun eventField(pattern: String): MapEntry =
        MapEntry("event", DataType.STRING, pattern)

    /**
     * Mandatory in every list that includes it.
     */
    private fun gainAmountField(): MapEntry =
        MapEntry("gainAmount", DataType.DOUBLE, mandatory = true)

    // A count of years, from 0 to 99 inclusive
    private fun yearsField(key: String): MapEntry =
        MapEntry(key, DataType.DOUBLE, minLimit = 0.0 to true, maxLimit = 99.0 to true)

    /**
     * Each call returns a new list. gainAmount and taxPaid are its mandatory entries, and
     * yearsHeld and yearsHeldSinceLastGain take the 0 to 99 limits.
     */
    private fun gainEventFields(pattern: String): List<MapEntry> =
        listOf(
            customerReferenceField(pattern),
            eventField(pattern),
            gainAmountField(),
            MapEntry("taxPaid", DataType.BOOLEAN, mandatory = true),
            yearsField("yearsHeld"),
            yearsField("yearsHeldSinceLastGain"),
            MapEntry("deficiencyRelief", DataType.DOUBLE)
        )

    /**
     * No caller in otherIncomeFields passes displayName, so each of the eight structs gets an
     * empty display name from addFields. amountBeforeTax is the one mandatory child.
     */
    private fun incomeSourceStruct(key: String, displayName: String? = null): MapEntry =
        MapEntry(
            key,
            DataType.STRUCT,
            display_name = displayName,
            children = listOf(
                MapEntry("amountBeforeTax", DataType.DOUBLE, mandatory = true),
                MapEntry("allowableExpenses", DataType.DOUBLE),
                MapEntry("taxDeducted", DataType.DOUBLE),
                MapEntry("lossesBroughtForward", DataType.DOUBLE),
                MapEntry("carryForwardLosses", DataType.DOUBLE)
            )
        )

    /**
     * 9.9999999999E10 is 99,999,999,999, and with the inclusive lower limit of 1, zero disposals
     * lie outside the range. Used by the cryptoassets, otherGains and unlistedShares lists.
     */
    private fun numberOfDisposalsField(): MapEntry =
        MapEntry(
            "numberOfDisposals",
            DataType.DOUBLE,
            mandatory = true,
            minLimit = 1.0 to true,
            maxLimit = 9.9999999999E10 to true
        )

    // An amount with a lower limit of 0 inclusive
    private fun nonNegativeField(maxLimit: Pair<Double, Boolean>?, key: String, mandatory: Boolean = false): MapEntry =
        MapEntry(key, DataType.DOUBLE, mandatory = mandatory, minLimit = 0.0 to true, maxLimit = maxLimit)

    // An amount that may also be negative
    private fun signedField(maxLimit: Pair<Double, Boolean>?, key: String, mandatory: Boolean = false): MapEntry =
        MapEntry(key, DataType.DOUBLE, mandatory = mandatory, minLimit = -9.999999999999E10 to true, maxLimit = maxLimit)

}
