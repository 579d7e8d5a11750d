/*
 * Holds one savings account's name and its taxed and untaxed UK interest, and converts it either
 * to an annual summary carrying only the two interest amounts or to a schema struct record.
 */
package unnamed

import uk.co.norviria.pcmtd.data.finalreturn.UKSavingsAccountAnnualSummary

data class UKSavingsAccount(
    val id: String,
    val name: String,
    val taxedUkInterest: Double,
    val untaxedUkInterest: Double
) {
    fun toAnnualSummary(): UKSavingsAccountAnnualSummary {
        return UKSavingsAccountAnnualSummary(
            taxedUkInterest = taxedUkInterest,
            untaxedUkInterest = untaxedUkInterest
        )
    }

    fun toRecord(): UkSavingsAccountsData {
        val data = SchemaDefinitions.requireStruct("UKSavingsAccounts")
        // The name and both interest cells carry the source label "HMRC".
        data.tryAddStringValue("accountName", name, "HMRC", "")
        data.tryAddDataValue("taxedUkInterest", NumericCell(taxedUkInterest, "HMRC", ""))
        data.tryAddDataValue("untaxedUkInterest", NumericCell(untaxedUkInterest, "HMRC", ""))
        return UkSavingsAccountsData(data)
    }
}
