package unnamed

/**
 * The licence check of a cumulative update: only the fourth quarter is checked, and in test mode only when
 * debugging is enabled. [eligibility] is the signed-in session's check for a tax year; no session counts as
 * not licensed. Gives null when the update may go, else why it is refused.
 */
fun cumulativeLicenceRefusal(
    quarter: Int,
    testMode: Boolean,
    debug: Boolean,
    eligibility: ((String) -> LicenceStatus)?,
    taxYear: String,
): LicenceStatus? {
    if (quarter != 4 || (testMode && !debug)) return null
    return (eligibility?.invoke(taxYear) ?: LicenceStatus.NOT_LICENSED).takeIf { it != LicenceStatus.OK }
}
