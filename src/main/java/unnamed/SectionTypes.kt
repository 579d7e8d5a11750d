package unnamed

/**
 * Returns true if the section is one of the simple sections.
 */
fun isSimpleSection(section: ReturnQuestion): Boolean {
    // Any ReturnQuestion not listed here falls to else and returns false.
    return when (section) {
        ReturnQuestion.PAYE_EMPLOYMENT,
        ReturnQuestion.SAVINGS_INCOME,
        ReturnQuestion.UK_DIVIDENDS,
        ReturnQuestion.STATE_PENSION,
        ReturnQuestion.PENSION_RELIEFS,
        ReturnQuestion.CHARITABLE_GIVING,
        ReturnQuestion.MARRIAGE_ALLOWANCE,
        ReturnQuestion.HIGH_INCOME_CHILD_BENEFIT -> true
        else -> false
    }
}
