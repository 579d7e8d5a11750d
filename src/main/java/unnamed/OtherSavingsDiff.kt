/*
 * Compares two possibly failed savings lookups, one labelled data and one labelled HMRC, and
 * reports how their foreign interest entries differ. Entries are paired by country code using
 * ValueMatcher.namesEquivalent, giving added, dropped and matched lists that changeSummary groups
 * into a map. Every property is a getter, so results are recomputed on each access and nothing is
 * cached. isMatched combines the hasData flags, a securities comparison and an empty
 * changeSummary.
 */
package unnamed

import uk.co.norviria.pcmtd.data.source.DataStruct
import unnamed.OtherSavings.ForeignInterest

class OtherSavingsDiff(
    private val dataOtherSavingsRes: Result<OtherSavings>,
    private val hmrcOtherSavingsRes: Result<OtherSavings>
): StatusFlags {
    val dataResponse: OtherSavings? get() = dataOtherSavingsRes.getOrNull()
    val hmrcResponse: OtherSavings? get() = hmrcOtherSavingsRes.getOrNull()
    /**
     * The data-side failure message wins, and the HMRC message is used only when the data result
     * succeeded or its exception has no message.
     */
    val errorMessage: String? get() = dataOtherSavingsRes.exceptionOrNull()?.message ?:
            hmrcOtherSavingsRes.exceptionOrNull()?.message
    val normalizedName: String? get() = hmrcResponse?.submittedOn?.let {
        DateFormatter.formatDate(it)
    }

    val matchedPairs: List<Pair<ForeignInterest, ForeignInterest>> get() =
        buildList<Pair<ForeignInterest, ForeignInterest>> {
            // Each data item is paired with the first HMRC item whose country code is equivalent,
            // and unmatched data items are skipped. One HMRC item can be paired with several data
            // items.
            dataResponse?.foreignInterests?.forEach { dataItem ->
                val hmrcItem = hmrcResponse?.foreignInterests?.find { hmrcItem ->
                    ValueMatcher.namesEquivalent(hmrcItem.countryCode, dataItem.countryCode)
                }
                if (hmrcItem != null) {
                    add(dataItem to hmrcItem)
                }
            }
        }

    val addedItems: List<ForeignInterest> get() {
        val hmrcNames = hmrcResponse?.foreignInterests?.map { it.countryCode } ?: emptyList()
        val dataItems = dataResponse?.foreignInterests ?: emptyList()
        // A null or failed response counts as an empty list, so if the HMRC lookup failed, every
        // data item counts as added.
        return dataItems.filter { dataItem ->
            hmrcNames.none { hmrcName ->
                ValueMatcher.namesEquivalent(hmrcName, dataItem.countryCode)
            }
        }
    }

    val droppedItems: List<ForeignInterest> get() {
        val dataNames = dataResponse?.foreignInterests?.map { it.countryCode } ?: emptyList()
        val hmrcItems = hmrcResponse?.foreignInterests ?: emptyList()
        return hmrcItems.filter { hmrcItem ->
            dataNames.none { dataName ->
                ValueMatcher.namesEquivalent(dataName, hmrcItem.countryCode)
            }
        }
    }

    override val isComplete: Boolean get() = dataResponse?.hasData() ?: false

    override val isValid: Boolean get() = hmrcResponse?.hasData() ?: false

    override val isMatched: Boolean get() {
        if (isComplete || isValid) {
            // When either side has data, a missing data-side securities block fails the match at
            // once. The HMRC side may be null and is passed on to isDataMatch.
            val dataChecksum: DataStruct = dataResponse?.securities?.data ?: return false
            val hmrcChecksum = hmrcResponse?.securities?.data
            if (!dataChecksum.isDataMatch(hmrcChecksum)) {
                return false
            }
        }
        return changeSummary.isEmpty()
    }

    // Groups differences under "Add" (only in data), "Drop" (only in HMRC) and "Update" (in both, but differing)
    val changeSummary: Map<String, List<Pair<ForeignInterest?, ForeignInterest?>>> get() =
        buildMap<String, List<Pair<ForeignInterest?, ForeignInterest?>>> {
            // Keys appear only when their list is non-empty, so an empty map means no differences.
            // For example, with data FRA and DEU and HMRC FRA and ESP, Add holds DEU, Drop holds
            // ESP, and Update holds the FRA pair only if their data differ.
            val added = addedItems
            val dropped = droppedItems
            if (added.isNotEmpty()) {
                put("Add", added.map { it to null })
            }
            if (dropped.isNotEmpty()) {
                put("Drop", dropped.map { null to it })
            }
            val updated = buildList<Pair<ForeignInterest?, ForeignInterest?>> {
                matchedPairs.forEach { (dataItem, hmrcItem) ->
                    if (!dataItem.data.isDataMatch(hmrcItem.data)) {
                        add(dataItem to hmrcItem)
                    }
                }
            }
            if (updated.isNotEmpty()) {
                put("Update", updated)
            }
        }
}
