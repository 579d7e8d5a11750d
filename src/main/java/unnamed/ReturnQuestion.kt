/*
 * Holds a fixed list of yes/no return questions. Each one pairs a display label and help text with
 * a getter and a setter for one field of FinalReturnConfig. Callers read an answer through
 * isSelected and record one through withSelected, which returns the result of copy with that
 * single field set. Declaration order matters: isSimpleSection compares ordinals, so the entries
 * up to and including HIGH_INCOME_CHILD_BENEFIT form the simple group and every later entry falls
 * outside it.
 */
package unnamed

import uk.co.norviria.pcmtd.data.FinalReturnConfig

/**
 * isSelected returns Boolean?, so a question can report null when the config holds no answer for
 * it. withSelected only accepts a non-null Boolean, so these lambdas can set an answer to true or
 * false but never clear it back to null. Both lambdas of an entry must name the same config field,
 * or reading back after a write would show a different answer from the one just recorded.
 */
enum class ReturnQuestion(
    val label: String,
    val help: String,
    val isSelected: (FinalReturnConfig) -> Boolean?,
    val withSelected: (FinalReturnConfig, Boolean) -> FinalReturnConfig
) {
    /**
     * First entry, with ordinal 0. HIGH_INCOME_CHILD_BENEFIT sits at ordinal 7, so entries 0
     * through 7, eight questions in all, report isSimpleSection as true.
     */
    PAYE_EMPLOYMENT(
        "PAYE Employment",
        "Did you receive income from an employment, company directorship, office/agency role, or a taxable private pension (including SIPP withdrawals)?",
        { it.payeEmployment },
        { config, b -> config.copy(payeEmployment = b) }
    ),

    SAVINGS_INCOME(
        "Savings Income",
        "Did you receive interest from any UK bank or building society accounts or interest from any overseas bank accounts, foreign building societies, or offshore loan agreements?",
        { it.savingsIncome },
        { config, b -> config.copy(savingsIncome = b) }
    ),

    UK_DIVIDENDS(
        "UK Dividends",
        "Did you receive dividend payments from company shares, unit trusts, or open-ended investment companies (OEICs)?",
        { it.ukDividends },
        { config, b -> config.copy(ukDividends = b) }
    ),

    STATE_PENSION(
        "State Pension / Benefits",
        "Did you receive any UK state pensions, annuities, or benefits?",
        { it.statePension },
        { config, b -> config.copy(statePension = b) }
    ),

    PENSION_RELIEFS(
        "Pension Reliefs",
        "Are you claiming any tax reliefs from contributions to a pension?",
        { it.pensionReliefs },
        { config, b -> config.copy(pensionReliefs = b) }
    ),

    CHARITABLE_GIVING(
        "Charitable Giving",
        "Did you give money to charity and claim Gift Aid, or did you donate shares, land, or buildings to charity?",
        { it.charitableGiving },
        { config, b -> config.copy(charitableGiving = b) }
    ),

    /**
     * Last entry before the HIGH INCOME CHILD BENEFIT marker. Adding an entry anywhere above that
     * marker raises HIGH_INCOME_CHILD_BENEFIT's ordinal and so enlarges the simple group without
     * any change to isSimpleSection itself.
     */
    MARRIAGE_ALLOWANCE(
        "Marriage Allowance",
        "Do you want to transfer part of your Personal Allowance to your spouse or civil partner, or are you receiving a transfer from them?",
        { it.marriageAllowance },
        { config, b -> config.copy(marriageAllowance = b) }
    ),

    // HIGH INCOME CHILD BENEFIT

    HIGH_INCOME_CHILD_BENEFIT(
        "High Income Child Benefit",
        "Did you or your partner receive Child Benefit payments, and did either of you have an individual income over £60,000 during this tax year?",
        { it.highIncomeChildBenefit },
        { config, b -> config.copy(highIncomeChildBenefit = b) }
    ),

    /**
     * First entry after the simple group. Its ordinal, 8, exceeds 7, so isSimpleSection is false
     * here and for every entry below. Moving this entry above HIGH_INCOME_CHILD_BENEFIT would make
     * it simple.
     */
    EMPLOYMENT_EXPENSES(
        "PAYE Employment Expenses",
        "Are you claiming expenses for your PAYE employment, such as business travel, work clothing, professional subscriptions or mileage?",
        { it.employmentExpenses },
        { config, b -> config.copy(employmentExpenses = b) }
    ),

    OTHER_EXPENSES(
        "Other Expenses",
        "Did you make payments to a trade union or friendly society for death benefits, or pay patent royalties?",
        { it.otherExpenses },
        { config, b -> config.copy(otherExpenses = b) }
    ),

    FOREIGN_PENSIONS(
        "Foreign Pensions",
        "Did you receive any income from foreign pensions or make contributions to an overseas pension scheme?",
        { it.foreignPensions },
        { config, b -> config.copy(foreignPensions = b) }
    ),

    /**
     * Kept separate from OTHER_INCOME, whose help text also mentions other foreign income and
     * gains. The two read and write different config fields, so both can be true at once.
     */
    FOREIGN_INCOME(
        "Foreign Income",
        "Did you receive any other income from a foreign country?",
        { it.foreignIncome },
        { config, b -> config.copy(foreignIncome = b) }
    ),

    INSURANCE_POLICIES(
        "Insurance Policies",
        "Did you make a gain on a UK or foreign life insurance policy, life annuity or capital redemption policy, or have an ISA voided?",
        { it.insurancePolicies },
        { config, b -> config.copy(insurancePolicies = b) }
    ),

    OTHER_INCOME(
        "Other Income",
        "Did you receive any other taxable income, such as casual earnings, post-cessation business receipts, income received whilst abroad, benefits from pre-owned assets or other foreign income and gains?",
        { it.otherIncome },
        { config, b -> config.copy(otherIncome = b) }
    ),

    PARTNERSHIP_INCOME(
        "Partnership Income",
        "Are you a member of a registered business partnership or Limited Liability Partnership (LLP)?",
        { it.partnershipIncome },
        { config, b -> config.copy(partnershipIncome = b) }
    ),

    FOREIGN_DIVIDENDS(
        "Foreign Dividends",
        "Did you receive any dividends from overseas companies, foreign investment funds, or offshore unit trusts?",
        { it.foreignDividends },
        { config, b -> config.copy(foreignDividends = b) }
    ),

    /**
     * Both lambdas read and write privatePensionCharges, a field whose name differs from this
     * entry's name. Renaming the field or the entry needs both lambdas kept in step.
     */
    PENSION_CHARGES(
        "Pension Charges",
        "Are any pension charges due from contributions exceeding the allowances or to foreign pensions?",
        { it.privatePensionCharges },
        { config, b -> config.copy(privatePensionCharges = b) }
    ),

    INVESTMENT_RELIEFS(
        "Investment Reliefs",
        "Are you claiming any tax reliefs from investments?",
        { it.investmentReliefs },
        { config, b -> config.copy(investmentReliefs = b) }
    ),

    OTHER_RELIEFS(
        "Other Reliefs",
        "Are you claiming any other tax reliefs?",
        { it.otherReliefs },
        { config, b -> config.copy(otherReliefs = b) }
    ),

    FOREIGN_RELIEFS(
        "Foreign Reliefs",
        "Are you claiming Foreign Tax Credit Relief on tax paid overseas?",
        { it.foreignReliefs },
        { config, b -> config.copy(foreignReliefs = b) }
    ),

    CIS(
        "CIS",
        "Did you work as a subcontractor in the construction industry (CIS) and have tax deducted from your payments?",
        { it.cis },
        { config, b -> config.copy(cis = b) }
    ),

    OTHER_CAPITAL_GAINS(
        "Other Capital Gains",
        "Did you dispose of any cryptoassets, shares, non-UK residential property or other assets that haven't already been reported",
        { it.otherCapitalGains },
        { config, b -> config.copy(otherCapitalGains = b) }
    ),

    RESIDENTIAL_PROPERTY_GAINS(
        "Residential Property Gains",
        "Did you sell or dispose of any UK residential property, or do you need to amend disposals already reported through the 'Report and pay Capital Gains Tax on UK property' service?",
        { it.residentialPropertyGains },
        { config, b -> config.copy(residentialPropertyGains = b) }
    ),

    WINTER_FUEL_PAYMENT(
        "Winter Fuel Payment",
        "Did you receive a Winter Fuel payment during this tax year?",
        { it.winterFuelPayment },
        { config, b -> config.copy(winterFuelPayment = b) }
    ),

    DISCLOSURES(
        "Disclosures",
        "Did you use a tax avoidance scheme with a Scheme Reference Number (SRN), or do you want to pay Voluntary Class 2 NICs?",
        { it.disclosures },
        { config, b -> config.copy(disclosures = b) }
    ),

    /**
     * Last entry, closed by the semicolon that lets the enum body go on to declare
     * isSimpleSection. Its lambdas read and write otherDeductions rather than a field named after
     * seafarers, so any other question mapped to otherDeductions would share this answer.
     */
    SEAFARERS_DEDUCTION(
        "Seafarers' Deduction",
        "Did you work regularly at sea on a ship or vessel and qualify for the Seafarers’ Earnings Deduction?",
        { it.otherDeductions },
        { config, b -> config.copy(otherDeductions = b) }
    );

    /** The common questions (declared up to High Income Child Benefit), always listed on the tailoring tab. */
    val isSimpleSection: Boolean get() = ordinal <= HIGH_INCOME_CHILD_BENEFIT.ordinal
}
