/*
 * Orders accounts by name using compareValues, which compares Strings case-sensitively.
 */
package unnamed

import uk.co.norviria.pcmtd.data.AccountSettings

class AccountNameComparator : Comparator<AccountSettings> {
    override fun compare(a1: AccountSettings, a2: AccountSettings): Int = compareValues(a1.name, a2.name)
}
