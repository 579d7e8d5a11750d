/*
 * Models one decoded HMRC calculation as a tree: metadata and inputs must be present, while the
 * calculation figures and the messages may be missing. Calculation splits its figures into
 * optional nested sections, so a reader walks from the root through null checks to the figure it
 * needs. Some types are reused inside their parent: IncomeTaxComponent by five income tax
 * categories, CgtTaxBand by two capital gains sections and CountryIncomeDetail by two foreign
 * income lists. Messages.error is the only logic here. Because only some HMRC members are
 * declared, decoding a full response needs a Json instance that ignores unknown keys.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

/**
 * HMRC "Retrieve a Self Assessment Tax Calculation" response. Only the members the calculation
 * screens read are declared; optional HMRC fields are nullable and default to null. Whole-pound
 * figures are Int, amounts with pence are Double.
 */
@Serializable
data class IndividualCalculation(
    val metadata: Metadata,
    val inputs: Inputs,
    val calculation: Calculation? = null,
    val messages: Messages? = null
) {
    /**
     * Every member except the three timestamps is required, so a response missing calculationType
     * or periodTo fails to decode the whole IndividualCalculation; dates stay strings and are not
     * parsed here.
     */
    @Serializable
    data class Metadata(
        val calculationId: String,
        val taxYear: String,
        val requestedBy: String,
        val calculationReason: String,
        val calculationTimestamp: String? = null,
        val calculationType: String,
        val periodFrom: String,
        val periodTo: String,
        val finalisationTimestamp: String? = null,
        val confirmationTimestamp: String? = null
    )

    /**
     * error treats an absent errors list and an empty one alike: errors = [A, B] gives A, while
     * null or [] both give null, so callers cannot tell those two cases apart through it.
     */
    @Serializable
    data class Messages(
        val info: List<Message>? = null,
        val warnings: List<Message>? = null,
        val errors: List<Message>? = null
    ) {
        // The first error message, or null when HMRC reported no errors
        val error: Message? get() = errors?.firstOrNull()

        /**
         * Shared by all three severity lists; text is required, so a message object without it
         * fails decoding.
         */
        @Serializable
        data class Message(val text: String)
    }

    /**
     * personalInformation is required, and incomeSources falls back to an empty IncomeSources when
     * absent, so the container needs no null check, though both lists inside may still be null.
     */
    @Serializable
    data class Inputs(
        val personalInformation: PersonalInformation,
        val incomeSources: IncomeSources = IncomeSources(),
        val annualAdjustments: List<AnnualAdjustment>? = null,
        val constructionIndustryScheme: List<CisContractor>? = null,
        val allowancesReliefsAndDeductions: List<AllowancesReliefsAndDeductionsInput>? = null,
        val pensionContributionAndCharges: List<PensionContributionAndChargeInput>? = null,
        val other: List<OtherInput>? = null
    ) {
        /**
         * identifier and taxRegime are required; everything else, including the student loan plan
         * list, decodes as null when absent.
         */
        @Serializable
        data class PersonalInformation(
            val identifier: String,
            val dateOfBirth: String? = null,
            val taxRegime: String,
            val statePensionAgeDate: String? = null,
            val studentLoanPlan: List<StudentLoanPlan>? = null,
            val class2VoluntaryContributions: Boolean? = null,
            val marriageAllowance: String? = null,
            val uniqueTaxpayerReference: String? = null,
            val itsaStatus: String? = null
        ) {
            /**
             * Carries the plan type string as sent; nothing here checks it against known plans.
             */
            @Serializable
            data class StudentLoanPlan(val planType: String)
        }

        /**
         * Each list is null, not empty, when HMRC leaves it out.
         */
        @Serializable
        data class IncomeSources(
            val businessIncomeSources: List<BusinessIncomeSource>? = null,
            val nonBusinessIncomeSources: List<NonBusinessIncomeSource>? = null
        ) {
            /**
             * Five members are required: type, both accounting period dates, source and
             * latestPeriodEndDate; one entry missing any of them fails the whole response, not
             * just this entry.
             */
            @Serializable
            data class BusinessIncomeSource(
                val incomeSourceType: String,
                val incomeSourceName: String? = null,
                val accountingPeriodStartDate: String,
                val accountingPeriodEndDate: String,
                val source: String,
                val commencementDate: String? = null,
                val cessationDate: String? = null,
                val latestPeriodEndDate: String
            )

            /**
             * Unlike the business form, only startDate is a required date and endDate may be
             * absent.
             */
            @Serializable
            data class NonBusinessIncomeSource(
                val incomeSourceType: String,
                val incomeSourceName: String? = null,
                val startDate: String,
                val endDate: String? = null,
                val source: String
            )
        }

        /**
         * bsasId may be absent, but incomeSourceType, receivedDateTime and the applied flag are
         * required.
         */
        @Serializable
        data class AnnualAdjustment(
            val bsasId: String? = null,
            val incomeSourceType: String,
            val receivedDateTime: String,
            val applied: Boolean
        )

        /**
         * periodData falls back to an empty list when the key is absent, so it can be iterated
         * directly; an explicit JSON null there fails unless the Json instance coerces input
         * values.
         */
        @Serializable
        data class CisContractor(
            val employerRef: String,
            val contractorName: String? = null,
            val periodData: List<PeriodData> = emptyList()
        ) {
            /**
             * All four members are required; deductionAmount is a Double, so both 1200 and 1234.56
             * decode.
             */
            @Serializable
            data class PeriodData(
                val deductionFromDate: String,
                val deductionToDate: String,
                val source: String,
                val deductionAmount: Double
            )
        }

        /**
         * A missing type or source decodes as an empty string, not null; only the timestamp is
         * nullable.
         */
        @Serializable
        data class AllowancesReliefsAndDeductionsInput(
            val type: String = "",
            val submittedTimestamp: String? = null,
            val source: String = ""
        )

        /**
         * Same shape as the allowances input, but the timestamp key is spelled
         * submissionTimestamp, not submittedTimestamp, and the JSON must match that spelling.
         */
        @Serializable
        data class PensionContributionAndChargeInput(
            val type: String = "",
            val submissionTimestamp: String? = null,
            val source: String = ""
        )

        /**
         * type has no default here, unlike the two input types above, so an entry without it fails
         * decoding.
         */
        @Serializable
        data class OtherInput(val type: String, val submittedOn: String? = null)
    }

    /**
     * Every section is optional and decodes as null when HMRC does not send it. Student loans,
     * business profit and loss and foreign property income are lists of per-source entries; the
     * other members are single objects.
     */
    @Serializable
    data class Calculation(
        val incomeSummaryTotals: IncomeSummaryTotals? = null,
        val dividendsIncome: DividendsIncome? = null,
        val savingsAndGainsIncome: SavingsAndGainsIncome? = null,
        val chargeableEventGainsIncome: ChargeableEventGainsIncome? = null,
        val stateBenefitsIncome: StateBenefitsIncome? = null,
        val employmentAndPensionsIncome: EmploymentAndPensionsIncome? = null,
        val partnerIncome: PartnerIncome? = null,
        val foreignIncome: ForeignIncome? = null,
        val otherIncome: OtherIncome? = null,
        val shareSchemesIncome: ShareSchemesIncome? = null,
        val transitionProfit: TransitionProfit? = null,
        val royaltyPayments: RoyaltyPayments? = null,
        val taxCalculation: TaxCalculation? = null,
        val reliefs: Reliefs? = null,
        val marriageAllowanceTransferredIn: MarriageAllowanceTransferredIn? = null,
        val pensionContributionReliefs: PensionContributionReliefs? = null,
        val giftAid: GiftAid? = null,
        val highIncomeChildBenefitCharge: HighIncomeChildBenefitCharge? = null,
        val pensionSavingsTaxCharges: PensionSavingsTaxCharges? = null,
        val seafarersDeductions: SeafarersDeductions? = null,
        val allowancesAndDeductions: AllowancesAndDeductions? = null,
        val employmentExpenses: EmploymentExpenses? = null,
        val foreignTaxForFtcrNotClaimed: ForeignTaxForFtcrNotClaimed? = null,
        val notionalTax: NotionalTax? = null,
        val taxDeductedAtSource: TaxDeductedAtSource? = null,
        val codedOutUnderpayments: CodedOutUnderpayments? = null,
        val studentLoans: List<StudentLoan>? = null,
        val businessProfitAndLoss: List<BusinessProfitAndLoss>? = null,
        val foreignPropertyIncome: List<ForeignPropertyIncome>? = null,
        val endOfYearEstimate: EndOfYearEstimate? = null,
        val previousCalculation: PreviousCalculation? = null
    ) {
        // A total sent with a fraction, such as 1500.5, fails decoding, because the decoder does
        // not truncate to Int.
        @Serializable
        data class IncomeSummaryTotals(
            val totalSelfEmploymentProfit: Int? = null,
            val totalPropertyProfit: Int? = null,
            val totalUKOtherPropertyProfit: Int? = null,
            val totalForeignPropertyProfit: Int? = null,
            val totalEmploymentIncome: Int? = null
        )

        // Three optional Int totals; the chargeable total is stored as sent and is not derived
        // from the UK or foreign parts.
        @Serializable
        data class DividendsIncome(
            val totalChargeableDividends: Int? = null,
            val totalUkDividends: Int? = null,
            val chargeableForeignDividends: Int? = null
        )

        // Pairs whole-number totals with per-source lists whose amounts keep pence; nothing here
        // recomputes a total from its entries.
        @Serializable
        data class SavingsAndGainsIncome(
            val totalChargeableSavingsAndGains: Int? = null,
            val totalUkSavingsAndGains: Int? = null,
            val ukSavingsAndGainsIncome: List<UkSavingsAndGainsIncome>? = null,
            val chargeableForeignSavingsAndGains: Int? = null,
            val foreignSavingsAndGainsIncome: List<ForeignSavingsAndGainsIncome>? = null
        ) {
            /**
             * Only incomeSourceType is required, so a source reported with gross income alone
             * decodes with net and tax deducted null.
             */
            @Serializable
            data class UkSavingsAndGainsIncome(
                val incomeSourceType: String,
                val incomeSourceName: String? = null,
                val grossIncome: Double? = null,
                val netIncome: Double? = null,
                val taxDeducted: Double? = null
            )

            /**
             * Same amounts as the UK form, but keyed by a required countryCode instead of an
             * optional source name.
             */
            @Serializable
            data class ForeignSavingsAndGainsIncome(
                val incomeSourceType: String,
                val countryCode: String,
                val grossIncome: Double? = null,
                val netIncome: Double? = null,
                val taxDeducted: Double? = null
            )
        }

        // All five totals decode to null when absent, not to 0, so "not reported" and zero stay
        // distinct.
        @Serializable
        data class ChargeableEventGainsIncome(
            val totalOfAllGains: Int? = null,
            val totalGainsWithTaxPaid: Int? = null,
            val totalGainsWithNoTaxPaidAndVoidedIsa: Int? = null,
            val totalForeignGainsOnLifePoliciesTaxPaid: Int? = null,
            val totalForeignGainsOnLifePoliciesNoTaxPaid: Int? = null
        )

        // Unlike most totals here, these three are Doubles and may carry pence.
        @Serializable
        data class StateBenefitsIncome(
            val totalStateBenefitsIncome: Double? = null,
            val totalStateBenefitsTaxPaid: Double? = null,
            val totalStateBenefitsIncomeExcStatePensionLumpSum: Double? = null
        )

        // Four optional Double totals and an optional detail list; nothing here links the totals
        // to the entries.
        @Serializable
        data class EmploymentAndPensionsIncome(
            val totalPayeEmploymentAndLumpSumIncome: Double? = null,
            val totalOccupationalPensionIncome: Double? = null,
            val totalBenefitsInKind: Double? = null,
            val tipsIncome: Double? = null,
            val employmentAndPensionsIncomeDetail: List<EmploymentAndPensionsIncomeDetail>? = null
        ) {
            /**
             * Every member is optional, even source and employerRef, so an entry may decode with
             * all fields null; each flag may be true, false or null.
             */
            @Serializable
            data class EmploymentAndPensionsIncomeDetail(
                val source: String? = null,
                val occupationalPension: Boolean? = null,
                val employerRef: String? = null,
                val employerName: String? = null,
                val offPayrollWorker: Boolean? = null,
                val startDate: String? = null,
                val dateEmploymentEnded: String? = null,
                val taxablePayToDate: Double? = null,
                val totalTaxToDate: Double? = null,
                val disguisedRemuneration: Boolean? = null
            )
        }

        // Null can arise at two levels: this section in Calculation and the total inside it.
        @Serializable
        data class PartnerIncome(val totalPartnerIncome: Double? = null)

        // Each chargeable figure sits beside a per-country list, and both lists reuse
        // CountryIncomeDetail.
        @Serializable
        data class ForeignIncome(
            val chargeableOverseasPensionsStateBenefitsRoyalties: Double? = null,
            val overseasPensionsStateBenefitsRoyaltiesDetail: List<CountryIncomeDetail>? = null,
            val chargeableAllOtherIncomeReceivedWhilstAbroad: Double? = null,
            val allOtherIncomeReceivedWhilstAbroadDetail: List<CountryIncomeDetail>? = null,
            val overseasIncomeAndGains: OverseasIncomeAndGains? = null,
            val totalForeignBenefitsAndGifts: Double? = null
        ) {
            // Shape shared by both HMRC per-country detail lists
            @Serializable
            data class CountryIncomeDetail(
                val countryCode: String,
                val grossIncome: Double? = null,
                val netIncome: Double? = null,
                val taxDeducted: Double? = null
            )

            /**
             * Reached as overseasIncomeAndGains?.gainAmount, with a null possible at each step.
             */
            @Serializable
            data class OverseasIncomeAndGains(val gainAmount: Double? = null)
        }

        // A whole-number total plus an optional nested object whose receipts total is also an Int.
        @Serializable
        data class OtherIncome(
            val totalOtherIncome: Int? = null,
            val postCessationIncome: PostCessationIncome? = null
        ) {
            /**
             * Reached as otherIncome?.postCessationIncome?.totalPostCessationReceipts, with a null
             * possible at each step.
             */
            @Serializable
            data class PostCessationIncome(val totalPostCessationReceipts: Int? = null)
        }

        // Nothing here checks that the details add up to totalIncome.
        @Serializable
        data class ShareSchemesIncome(
            val totalIncome: Double? = null,
            val shareSchemeDetail: List<ShareSchemeDetail>? = null
        ) {
            /**
             * type and taxableAmount are required, so a detail without an amount fails the whole
             * response.
             */
            @Serializable
            data class ShareSchemeDetail(
                val type: String,
                val employerName: String? = null,
                val taxableAmount: Double
            )
        }

        // Pairs a whole-number taxable total with per-source details that mix Double and Int
        // amounts.
        @Serializable
        data class TransitionProfit(
            val totalTaxableTransitionProfit: Int? = null,
            val transitionProfitDetail: List<TransitionProfitDetail>? = null
        ) {
            /**
             * transitionProfitAmount falls back to 0.0, so an absent amount reads as zero, while
             * the other amounts stay null when absent.
             */
            @Serializable
            data class TransitionProfitDetail(
                val incomeSourceName: String? = null,
                val transitionProfitAmount: Double = 0.0,
                val transitionProfitAccelerationAmount: Double? = null,
                val totalTransitionProfit: Int? = null,
                val broughtForwardIncomeTaxLossesUsed: Int? = null,
                val transitionProfitsAfterIncomeTaxLossDeductions: Int? = null
            )
        }

        // The amounts are Ints and rate is a Double, so a rate sent as 20 or as 20.0 both decode.
        @Serializable
        data class RoyaltyPayments(
            val royaltyPaymentsAmount: Int? = null,
            val rate: Double? = null,
            val grossRoyaltyPayments: Int? = null
        )

        // incomeTax and totalIncomeTaxAndNicsDue are required, so a tax calculation without them
        // fails decoding. The remaining totals are stored as sent and are not recomputed from the
        // sections.
        @Serializable
        data class TaxCalculation(
            val incomeTax: IncomeTax,
            val nics: Nics? = null,
            val capitalGainsTax: CapitalGainsTax? = null,
            val totalIncomeTaxAndNicsDue: Double,
            val totalIncomeTaxNicsCharged: Double? = null,
            val totalTaxDeductedBeforeCodingOut: Double? = null,
            val saUnderpaymentsCodedOut: Double? = null,
            val totalIncomeTaxAndNicsAndCgt: Double? = null,
            val totalStudentLoansRepaymentAmount: Double? = null,
            val totalAnnuityPaymentsTaxCharged: Double? = null,
            val totalRoyaltyPaymentsTaxCharged: Double? = null,
            val totalTaxDeducted: Double? = null
        ) {
            /**
             * Four figures are required: total income received, total allowances and deductions,
             * total taxable income and incomeTaxCharged. Each of the five categories is null when
             * HMRC omits it.
             */
            @Serializable
            data class IncomeTax(
                val totalIncomeReceivedFromAllSources: Double,
                val totalAllowancesAndDeductions: Double,
                val totalTaxableIncome: Double,
                val payPensionsProfit: IncomeTaxComponent? = null,
                val savingsAndGains: IncomeTaxComponent? = null,
                val dividends: IncomeTaxComponent? = null,
                val lumpSums: IncomeTaxComponent? = null,
                val gainsOnLifePolicies: IncomeTaxComponent? = null,
                val incomeTaxCharged: Double,
                val totalReliefs: Double? = null,
                val incomeTaxDueAfterReliefs: Double? = null,
                val marriageAllowanceRelief: Double? = null,
                val incomeTaxDueAfterGiftAid: Double? = null,
                val totalPensionSavingsTaxCharges: Double? = null,
                val statePensionLumpSumCharges: Double? = null,
                val payeUnderpaymentsCodedOut: Double? = null,
                val giftAidTaxChargeWhereBasicRateDiffers: Double? = null,
                val incomeTaxChargedOnTransitionProfits: Double? = null,
                val highIncomeBenefitCharge: Double? = null,
                val totalIncomeTaxDue: Double? = null
            ) {
                /**
                 * Shared by the five income tax categories; its four amounts are required and only
                 * the band list may be absent.
                 */
                @Serializable
                data class IncomeTaxComponent(
                    val incomeReceived: Double,
                    val allowancesAllocated: Double,
                    val taxableIncome: Double,
                    val incomeTaxAmount: Double,
                    val taxBands: List<TaxBand>? = null
                ) {
                    /**
                     * All five members are required, so one incomplete band fails the whole
                     * response.
                     */
                    @Serializable
                    data class TaxBand(
                        val name: String,
                        val rate: Double,
                        val bandLimit: Double,
                        val income: Double,
                        val taxAmount: Double
                    )
                }
            }

            /**
             * Class 2 and Class 4 sit in separate optional objects beside an optional totalNic;
             * nothing here adds them up.
             */
            @Serializable
            data class Nics(
                val class2Nics: Class2Nics? = null,
                val class4Nics: Class4Nics? = null,
                val totalNic: Double? = null
            ) {
                /**
                 * underSmallProfitThreshold is the one required member; underLowerProfitThreshold
                 * may be absent, and weeks is a whole count.
                 */
                @Serializable
                data class Class2Nics(
                    val weeklyRate: Double? = null,
                    val weeks: Int? = null,
                    val amount: Double? = null,
                    val underSmallProfitThreshold: Boolean,
                    val underLowerProfitThreshold: Boolean? = null
                )

                /**
                 * totalAmount is required; the two income figures are Ints, and the band list may
                 * be absent.
                 */
                @Serializable
                data class Class4Nics(
                    val totalIncomeLiableToClass4Charge: Int? = null,
                    val totalIncomeChargeableToClass4: Int? = null,
                    val totalAmount: Double,
                    val nic4Bands: List<Nic4Band>? = null
                ) {
                    /**
                     * Each band needs all four members to decode.
                     */
                    @Serializable
                    data class Nic4Band(
                        val name: String,
                        val rate: Double,
                        val income: Double,
                        val amount: Double
                    )
                }
            }

            /**
             * Four figures are required: total gains income, annual exemption, total taxable gains
             * and capitalGainsTaxDue. Each step between capitalGainsTaxAmount and
             * capitalGainsOverpaid is optional.
             */
            @Serializable
            data class CapitalGainsTax(
                val totalCapitalGainsIncome: Double,
                val annualExemptionAmount: Double,
                val totalTaxableGains: Double,
                val businessAssetsDisposalsAndInvestorsRel: BusinessAssetsDisposalsAndInvestorsRel? = null,
                val residentialPropertyAndCarriedInterest: ResidentialPropertyAndCarriedInterest? = null,
                val otherGains: OtherGains? = null,
                val capitalGainsTaxAmount: Double? = null,
                val adjustments: Double? = null,
                val adjustedCapitalGainsTax: Double? = null,
                val foreignTaxCreditRelief: Double? = null,
                val capitalGainsTaxAfterFTCR: Double? = null,
                val taxOnGainsAlreadyPaid: Double? = null,
                val capitalGainsTaxDue: Double,
                val capitalGainsOverpaid: Double? = null
            ) {
                /**
                 * Every member is optional; it carries a single rate and taxAmount instead of a
                 * band list.
                 */
                @Serializable
                data class BusinessAssetsDisposalsAndInvestorsRel(
                    val gainsIncome: Double? = null,
                    val lossesBroughtForward: Double? = null,
                    val lossesArisingThisYear: Double? = null,
                    val gainsAfterLosses: Double? = null,
                    val annualExemptionAmount: Double? = null,
                    val taxableGains: Double? = null,
                    val rate: Double? = null,
                    val taxAmount: Double? = null
                )

                /**
                 * Shares CgtTaxBand with OtherGains and reports its tax as totalTaxAmount; every
                 * member may be absent.
                 */
                @Serializable
                data class ResidentialPropertyAndCarriedInterest(
                    val gainsIncome: Double? = null,
                    val lossesBroughtForward: Double? = null,
                    val lossesArisingThisYear: Double? = null,
                    val gainsAfterLosses: Double? = null,
                    val annualExemptionAmount: Double? = null,
                    val taxableGains: Double? = null,
                    val cgtTaxBands: List<CgtTaxBand>? = null,
                    val totalTaxAmount: Double? = null
                )

                /**
                 * Same steps as the residential section, plus attributedGains and netGains after
                 * gainsAfterLosses.
                 */
                @Serializable
                data class OtherGains(
                    val gainsIncome: Double? = null,
                    val lossesBroughtForward: Double? = null,
                    val lossesArisingThisYear: Double? = null,
                    val gainsAfterLosses: Double? = null,
                    val attributedGains: Double? = null,
                    val netGains: Double? = null,
                    val annualExemptionAmount: Double? = null,
                    val taxableGains: Double? = null,
                    val cgtTaxBands: List<CgtTaxBand>? = null,
                    val totalTaxAmount: Double? = null
                )

                /**
                 * Unlike the income tax TaxBand it has no bandLimit; all four members are
                 * required.
                 */
                @Serializable
                data class CgtTaxBand(
                    val name: String,
                    val rate: Double,
                    val income: Double,
                    val taxAmount: Double
                )
            }
        }

        // Each relief is its own optional object, except reliefsClaimed, which is an optional list
        // of typed entries.
        @Serializable
        data class Reliefs(
            val residentialFinanceCosts: ResidentialFinanceCosts? = null,
            val reliefsClaimed: List<ReliefClaimed>? = null,
            val foreignTaxCreditRelief: ForeignTaxCreditRelief? = null,
            val topSlicingRelief: TopSlicingRelief? = null,
            val basicRateExtension: BasicRateExtension? = null,
            val giftAidTaxReductionWhereBasicRateDiffers: GiftAidTaxReductionWhereBasicRateDiffers? = null
        ) {
            @Serializable
            data class ResidentialFinanceCosts(
                val adjustedTotalIncome: Double? = null,
                val totalAllowableAmount: Double? = null,
                val relievableAmount: Double? = null,
                val rate: Double? = null,
                val totalResidentialFinanceCostsRelief: Double? = null
            )

            /**
             * type is required; every amount and the rate decode as null when absent.
             */
            @Serializable
            data class ReliefClaimed(
                val type: String,
                val amountClaimed: Double? = null,
                val allowableAmount: Double? = null,
                val amountUsed: Double? = null,
                val rate: Double? = null
            )

            /**
             * customerCalculatedRelief may be true, false or missing; the relief amounts are
             * optional per income kind.
             */
            @Serializable
            data class ForeignTaxCreditRelief(
                val customerCalculatedRelief: Boolean? = null,
                val totalForeignTaxCreditRelief: Double? = null,
                val foreignTaxCreditReliefOnProperty: Double? = null,
                val foreignTaxCreditReliefOnDividends: Double? = null,
                val foreignTaxCreditReliefOnSavings: Double? = null,
                val foreignTaxCreditReliefOnForeignIncome: Double? = null
            )

            /**
             * Reached as reliefs?.topSlicingRelief?.amount, with a null possible at each step.
             */
            @Serializable
            data class TopSlicingRelief(val amount: Double? = null)

            /**
             * giftAidRelief is an Int while the other two figures are Doubles, so a gift aid value
             * with pence fails decoding.
             */
            @Serializable
            data class BasicRateExtension(
                val totalBasicRateExtension: Double? = null,
                val giftAidRelief: Int? = null,
                val pensionContributionReliefs: Double? = null
            )

            @Serializable
            data class GiftAidTaxReductionWhereBasicRateDiffers(val amount: Double? = null)
        }

        @Serializable
        data class MarriageAllowanceTransferredIn(val amount: Double? = null, val rate: Double? = null)

        // Nothing here checks that the detail's two amounts add up to the total.
        @Serializable
        data class PensionContributionReliefs(
            val totalPensionContributionReliefs: Double? = null,
            val pensionContributionDetail: PensionContributionDetail? = null
        ) {
            @Serializable
            data class PensionContributionDetail(
                val regularPensionContributions: Double? = null,
                val oneOffPensionContributionsPaid: Double? = null
            )
        }

        // grossGiftAidPayments is an Int, unlike the section's Double amounts.
        @Serializable
        data class GiftAid(
            val grossGiftAidPayments: Int? = null,
            val rate: Double? = null,
            val giftAidTax: Double? = null,
            val giftAidTaxReductions: Double? = null,
            val incomeTaxChargedAfterGiftAidTaxReductions: Double? = null,
            val giftAidCharge: Double? = null
        )

        // incomeThreshold is an Int and the other figures are Doubles; every member is optional.
        @Serializable
        data class HighIncomeChildBenefitCharge(
            val adjustedNetIncome: Double? = null,
            val amountOfChildBenefitReceived: Double? = null,
            val incomeThreshold: Int? = null,
            val childBenefitChargeTaper: Double? = null,
            val rate: Double? = null,
            val highIncomeBenefitCharge: Double? = null
        )

        @Serializable
        data class PensionSavingsTaxCharges(
            val totalPensionCharges: Double? = null,
            val totalTaxPaid: Double? = null,
            val totalPensionChargesDue: Double? = null
        )

        @Serializable
        data class SeafarersDeductions(val totalSeafarersDeduction: Double? = null)

        // personalAllowance is a whole-number Int, so a fractional value fails decoding.
        @Serializable
        data class AllowancesAndDeductions(val personalAllowance: Int? = null)

        @Serializable
        data class EmploymentExpenses(val totalEmploymentExpenses: Double? = null)

        @Serializable
        data class ForeignTaxForFtcrNotClaimed(val foreignTaxOnForeignEmployment: Double? = null)

        @Serializable
        data class NotionalTax(val chargeableGains: Double? = null)

        // Twelve optional amounts, one per deduction kind; each is null when not sent, and nothing
        // here totals them.
        @Serializable
        data class TaxDeductedAtSource(
            val bbsi: Double? = null,
            val ukLandAndProperty: Double? = null,
            val cis: Double? = null,
            val securities: Double? = null,
            val voidedIsa: Double? = null,
            val payeEmployments: Double? = null,
            val occupationalPensions: Double? = null,
            val stateBenefits: Double? = null,
            val specialWithholdingTaxOrUkTaxPaid: Double? = null,
            val inYearAdjustmentCodedInLaterTaxYear: Double? = null,
            val taxTakenOffTradingIncome: Double? = null,
            val taxTakenOffPartnerIncome: Double? = null
        )

        // The collected and uncollected figures are separate fields and are not derived from the
        // total here.
        @Serializable
        data class CodedOutUnderpayments(
            val totalPayeUnderpayments: Double? = null,
            val totalSelfAssessmentUnderpayments: Double? = null,
            val totalCollectedSelfAssessmentUnderpayments: Double? = null,
            val totalUncollectedSelfAssessmentUnderpayments: Double? = null
        )

        // planType is required; the apportioned threshold is an Int, and every other amount or
        // rate is an optional Double.
        @Serializable
        data class StudentLoan(
            val planType: String,
            val studentLoanTotalIncomeAmount: Double? = null,
            val studentLoanChargeableIncomeAmount: Double? = null,
            val studentLoanRepaymentAmount: Double? = null,
            val studentLoanDeductionsFromEmployment: Double? = null,
            val studentLoanRepaymentAmountNetOfDeductions: Double? = null,
            val studentLoanApportionedIncomeThreshold: Int? = null,
            val studentLoanRate: Double? = null,
            val payeIncomeForStudentLoan: Double? = null,
            val nonPayeIncomeForStudentLoan: Double? = null
        )

        // The income, expense and adjusted figures are Doubles, but the taxable and loss figures
        // are Ints, so those later figures fail decoding if sent with a fraction.
        @Serializable
        data class BusinessProfitAndLoss(
            val incomeSourceType: String,
            val incomeSourceName: String? = null,
            val totalIncome: Double? = null,
            val totalExpenses: Double? = null,
            val netProfit: Double? = null,
            val netLoss: Double? = null,
            val adjustedProfit: Double? = null,
            val adjustedLoss: Double? = null,
            val taxableProfit: Int? = null,
            val adjustedIncomeTaxLoss: Int? = null,
            val totalBroughtForwardIncomeTaxLosses: Int? = null,
            val broughtForwardIncomeTaxLossesUsed: Int? = null,
            val taxableProfitAfterIncomeTaxLossesDeduction: Int? = null
        )

        // Unlike BusinessProfitAndLoss, taxableProfit and adjustedIncomeTaxLoss are Doubles here;
        // incomeSourceType and countryCode are required.
        @Serializable
        data class ForeignPropertyIncome(
            val incomeSourceType: String,
            val countryCode: String,
            val totalIncome: Double? = null,
            val totalExpenses: Double? = null,
            val netProfit: Double? = null,
            val netLoss: Double? = null,
            val totalAdditions: Double? = null,
            val totalDeductions: Double? = null,
            val adjustedProfit: Double? = null,
            val adjustedLoss: Double? = null,
            val foreignTaxPaid: Double? = null,
            val taxableProfit: Double? = null,
            val adjustedIncomeTaxLoss: Double? = null
        )

        // The three income totals are Ints and the tax, NIC and CGT amounts are Doubles; every
        // member is optional, including the per-source list.
        @Serializable
        data class EndOfYearEstimate(
            val incomeSource: List<IncomeSource>? = null,
            val totalEstimatedIncome: Int? = null,
            val totalAllowancesAndDeductions: Int? = null,
            val totalTaxableIncome: Int? = null,
            val incomeTaxAmount: Double? = null,
            val nic2: Double? = null,
            val nic4: Double? = null,
            val totalNicAmount: Double? = null,
            val totalTaxDeductedBeforeCodingOut: Double? = null,
            val saUnderpaymentsCodedOut: Double? = null,
            val totalStudentLoansRepaymentAmount: Double? = null,
            val totalAnnuityPaymentsTaxCharged: Double? = null,
            val totalRoyaltyPaymentsTaxCharged: Double? = null,
            val totalTaxDeducted: Double? = null,
            val incomeTaxNicAmount: Double? = null,
            val cgtAmount: Double? = null,
            val incomeTaxNicAndCgtAmount: Double? = null
        ) {
            // taxableIncome is a required Int, so an entry without it, or with pence, fails
            // decoding.
            @Serializable
            data class IncomeSource(
                val incomeSourceType: String,
                val incomeSourceName: String? = null,
                val taxableIncome: Int
            )
        }

        // Every member is optional, including calculationId, so this may decode with no id at all.
        @Serializable
        data class PreviousCalculation(
            val calculationTimestamp: String? = null,
            val calculationId: String? = null,
            val totalIncomeTaxAndNicsDue: Double? = null,
            val cgtTaxDue: Double? = null,
            val totalIncomeTaxAndNicsAndCgtDue: Double? = null,
            val incomeTaxNicDueThisPeriod: Double? = null,
            val cgtDueThisPeriod: Double? = null,
            val totalIncomeTaxAndNicsAndCgtDueThisPeriod: Double? = null
        )
    }
}
