/*
 * Holds one optional yes/no flag for each income, relief, gain, deduction or disclosure topic,
 * gathered into a single serializable value with no behaviour of its own.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

/**
 * Every property is a nullable Boolean that defaults to null. A value can be built by naming only
 * the flags it needs, and decoding input that leaves out a key still succeeds with that flag set
 * to null. Null stays distinct from an explicit false.
 */
@Serializable
data class FinalReturnConfig(
    val savingsIncome: Boolean? = null,
    val payeEmployment: Boolean? = null,
    val ukDividends: Boolean? = null,
    val statePension: Boolean? = null,
    val foreignPensions: Boolean? = null,
    val foreignIncome: Boolean? = null,
    val partnershipIncome: Boolean? = null,
    val foreignDividends: Boolean? = null,
    val privatePensionCharges: Boolean? = null,
    val pensionReliefs: Boolean? = null,
    val investmentReliefs: Boolean? = null,
    val otherReliefs: Boolean? = null,
    val foreignReliefs: Boolean? = null,
    val cis: Boolean? = null,
    val charitableGiving: Boolean? = null,
    val otherCapitalGains: Boolean? = null,
    val residentialPropertyGains: Boolean? = null,
    val marriageAllowance: Boolean? = null,
    val highIncomeChildBenefit: Boolean? = null,
    val winterFuelPayment: Boolean? = null,
    val disclosures: Boolean? = null,
    val otherDeductions: Boolean? = null,
    val employmentExpenses: Boolean? = null,
    val otherExpenses: Boolean? = null,
    val insurancePolicies: Boolean? = null,
    val otherIncome: Boolean? = null,
)
