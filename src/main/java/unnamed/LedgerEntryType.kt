/*
 * Three kinds of ledger entry, each with a capitalised display label.
 */
package unnamed

enum class LedgerEntryType (val label : String)
{
	CHARGES  (label = "Charges"),
	PAYMENTS (label = "Payments"),
	PENALTIES(label = "Penalties"),
}
