package unnamed

/** The type/category of an underpayment. */
enum class UnderpaymentKind(val label: String) {
    /**
     * Each label is display text, separate from the constant name used in code.
     */
    SA_UNDERPAYMENT("Self Assessment underpayment"),
    PAYE_UNDERPAYMENT("PAYE underpayment"),
    DEBT("Debt"),
    IN_YEAR_ADJUSTMENT("In-year adjustment"),
}
