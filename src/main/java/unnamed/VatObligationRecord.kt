/*
 * Builds a VAT return for one obligation from data-source values, and wraps it with HMRC's copy in
 * a record that picks which one counts. buildVatReturn first asks the repository for a VAT returns
 * table. If that lookup succeeds, processVatReturns reads box values from the column whose period
 * dates match the obligation; otherwise processDirectVatBoxes reads named box cells chosen by a
 * key prefix. Both fill one VatBoxSearchState, which validateRequiredFields checks and
 * createVatReturn turns into a finalised VatReturn with rounded totals and source maps. Any
 * exception along the way becomes a failed Result.
 */
package unnamed

import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.floor
import uk.co.norviria.pcmtd.data.VatObligations
import uk.co.norviria.pcmtd.data.VatReturn

/**
 * Represents a VAT obligation and its associated data and HMRC VAT return
 */
/** The state of one VAT obligation: the return built from the data source and HMRC's copy. */
typealias ObligationState = VatObligationRecord

/**
 * Each Result may be null, meaning nothing was recorded for that side, while a failure carries the
 * message shown by the getters below. Whether the obligation is fulfilled decides which side
 * counts.
 */
class VatObligationRecord(
    val obligation: VatObligations.VatObligation,
    private val dataResult: Result<VatReturn>?,
    private val hmrcResult: Result<VatReturn>?
) {
    companion object Companion {
        /**
         * Matches any key ending in VAT_PERIOD_START, VAT_PERIOD_END, or VAT_BOX followed by one
         * of 1, 2, 4, 6, 7, 8 or 9, after any prefix. Boxes 3 and 5 are not matched;
         * createVatReturn computes their values.
         */
        private val VAT_BOX_PATTERN = Regex("^.*VAT_(PERIOD_START|PERIOD_END|BOX[1246789])$")

        val vatBoxPattern: Regex
            get() = VAT_BOX_PATTERN

        /**
         * Builds VAT return from repository values
         */
        fun buildVatReturn(dataRepo: DataRepository, obligation: VatObligations.VatObligation): Result<VatReturn> {
            // runCatching turns every exception thrown by the steps below, including the
            // validation messages, into a failed Result instead of propagating it.
            return runCatching {
                val storedData = dataRepo.values
                val searchState = VatBoxSearchState(dataRepo, obligation)

                // A successful table lookup commits to the table path even if no column matches;
                // processVatReturns then throws rather than falling back to the named cells.
                if (searchState.searchResult.isSuccess) {
                    processVatReturns(searchState = searchState)
                } else {
                    processDirectVatBoxes(storedData = storedData, searchState = searchState)
                }

                validateRequiredFields(searchState = searchState)
                createVatReturn(obligation = obligation, searchState = searchState)
            }
        }

        /**
         * Mutable holder shared by the steps. The table lookup runs once on construction, either
         * processing step fills the seven box cells, and the later steps read them. A box left
         * null means it was not found.
         */
        private class VatBoxSearchState(dataRepo: DataRepository, val obligation: VatObligations.VatObligation) {
            val searchResult: Result<List<Pair<String, List<DataCell?>>>> = dataRepo.findData(ReturnSection.VAT_RETURNS)

            var vatDueSales: DataCell? = null
            var vatDueAcquisitionsNI: DataCell? = null
            var vatReclaimedCurrPeriod: DataCell? = null
            var totalValueSales: DataCell? = null
            var totalValuePurchases: DataCell? = null
            var totalValueGoodsSuppliedExVAT: DataCell? = null
            var totalAcquisitionsExVAT: DataCell? = null
        }

        private fun processVatReturns(searchState: VatBoxSearchState) {
            // getOrThrow does not throw here, because buildVatReturn calls this only after
            // checking isSuccess.
            val vatReturnList = searchState.searchResult.getOrThrow()
            var periodIndex: Int? = null
            var periodKey: DateCell? = null

            // Rows arrive in order as name and cell-list pairs, with one cell per period column. A
            // start-date row fixes the column, and a matching end-date row in that column confirms
            // the period. Only rows after that confirmation are read as boxes.
            for (returnPair in vatReturnList) {
                val fieldName: String = returnPair.first
                val cells = returnPair.second

                // First look for matching period start date
                if (ValueMatcher.namesEquivalent(fieldName, "periodStartDate")) {
                    // A further start date row after the period was matched ends the search
                    if (periodKey != null) break
                    // Check each date cell for matching period start
                    for ((index, cell) in cells.withIndex()) {
                        if (cell != null) {
                            // String cells are rebuilt from their text with the same path and
                            // reference; other cells go through the DateCell constructor. The
                            // comparison below is therefore on the text form.
                            val dateCell = when (cell) {
                                is StringCell -> DateCell(
                                    cell.toString(),
                                    cell.path,
                                    cell.cellReference
                                )

                                else -> DateCell(cell)
                            }
                            // The index is set before the check and cleared after it. periodIndex
                            // stays set only for the first non-null column whose text equals the
                            // obligation start, and ends null when none does.
                            periodIndex = index
                            if (dateCell.toString() == searchState.obligation.start) break
                            periodIndex = null
                        }
                    }
                }

                // Once we have index found and no end key yet, look for matching period end
                if (periodIndex != null) {
                    // This also runs for the start row itself. A null or out-of-range cell in the
                    // chosen column skips the row.
                    val cell = cells.getOrNull(periodIndex) ?: continue

                    if (periodKey == null) {
                        if (ValueMatcher.namesEquivalent(fieldName, "periodEndDate")) {
                            periodKey = when (cell) {
                                is StringCell -> DateCell(
                                    cell.toString(),
                                    cell.path,
                                    cell.cellReference
                                )

                                else -> DateCell(cell)
                            }
                        }
                        // On rows that are not the end row, periodKey is still null, which prints
                        // as "null" and so stays null. An end date differing from the obligation
                        // end is discarded, so a later end row can still match.
                        if (periodKey.toString() != searchState.obligation.end) {
                            periodKey = null
                        }
                        // Every row up to and including the matching end row is skipped for box
                        // reading.
                        continue
                    } else {
                        // Process all VAT box fields
                        when {
                            // Values come only from the chosen column, and a box name repeated
                            // later in the table overwrites the earlier value.
                            ValueMatcher.namesEquivalent(fieldName, "box1VatDueOnSales") -> {
                                searchState.vatDueSales = NumericCell(
                                    cell.toDouble(),
                                    cell.path,
                                    cell.cellReference
                                )
                            }

                            ValueMatcher.namesEquivalent(fieldName, "box2VatDueOnAcquisitionsNI") -> {
                                searchState.vatDueAcquisitionsNI = NumericCell(
                                    cell.toDouble(),
                                    cell.path,
                                    cell.cellReference
                                )
                            }

                            ValueMatcher.namesEquivalent(fieldName, "box4VatReclaimedOnPurchases") -> {
                                searchState.vatReclaimedCurrPeriod = NumericCell(
                                    cell.toDouble(),
                                    cell.path,
                                    cell.cellReference
                                )
                            }

                            ValueMatcher.namesEquivalent(fieldName, "box6TotalValueOfSales") -> {
                                searchState.totalValueSales = NumericCell(
                                    cell.toDouble(),
                                    cell.path,
                                    cell.cellReference
                                )
                            }

                            ValueMatcher.namesEquivalent(fieldName, "box7TotalValueOfPurchases") -> {
                                searchState.totalValuePurchases = NumericCell(
                                    cell.toDouble(),
                                    cell.path,
                                    cell.cellReference
                                )
                            }

                            ValueMatcher.namesEquivalent(fieldName, "box8EUSalesNIOnly") -> {
                                searchState.totalValueGoodsSuppliedExVAT = NumericCell(
                                    cell.toDouble(),
                                    cell.path,
                                    cell.cellReference
                                )
                            }

                            ValueMatcher.namesEquivalent(fieldName, "box9EUAcquisitionsNIOnly") -> {
                                searchState.totalAcquisitionsExVAT = NumericCell(
                                    cell.toDouble(),
                                    cell.path,
                                    cell.cellReference
                                )
                            }
                        }
                    }
                }
            }

            // Finishing the scan without a confirmed period, including when no start date matched,
            // fails the whole build with the formatted period.
            if (periodKey == null) {
                throw Exception(
                    "\n\nNo matching VAT data found for period ${
                        DateFormatter.formatPeriod(
                            searchState.obligation.start, searchState.obligation.end
                        )
                    }"
                )
            }
        }

        private fun processDirectVatBoxes(
            storedData: Map<String, DataCell?>, searchState: VatBoxSearchState
        ) {
            val obligation = searchState.obligation

            // Get unique key prefixes for VAT sales data, the empty prefix last
            val inputTypeKeys = storedData.keys.filter {
                it.endsWith("VAT_PERIOD_START")
            }.map {
                it.removeSuffix("VAT_PERIOD_START")
            }.sortedWith(compareBy<String> { it.isEmpty() }.thenBy { it })

            // Prefixes are sorted with non-empty ones first. For example, keys Q1_VAT_PERIOD_START
            // and VAT_PERIOD_START give prefixes Q1_ then the empty prefix. The first prefix whose
            // start and end cells both print as the obligation's start and end wins.
            var finalKey = inputTypeKeys.firstNotNullOfOrNull { key ->
                val cellStart = storedData[key + "VAT_PERIOD_START"]
                val cellEnd = storedData[key + "VAT_PERIOD_END"]
                if (cellStart?.toString() == obligation.start && cellEnd?.toString() == obligation.end) {
                    key
                } else null
            }

            // The bare prefix is used unchecked only when no period-start names exist at all and
            // some key starts with VAT_BOX.
            if (finalKey == null && inputTypeKeys.isEmpty()) {
                finalKey = if (storedData.keys.any { it.startsWith("VAT_BOX") }) {
                    ""
                } else null
            }

            // The error depends on the keys. Prefixed box names with both period names present
            // means no period matched; prefixed boxes without them means range names are missing.
            // Anything else, including bare VAT_BOX keys whose periods did not match, reports that
            // no data was found.
            if (finalKey == null) {
                if (storedData.keys.any { it.contains("_VAT_BOX") }) {
                    if (storedData.keys.any { it.contains("VAT_PERIOD_START") } && storedData.keys.any {
                            it.contains(
                                "VAT_PERIOD_END"
                            )
                        }) {
                        throw Exception("\n\nNo VAT data found for period ${obligation.period}")
                    } else {
                        throw Exception(
                            """
                            No VAT data range names are present for the period ${obligation.period}.

                            If you are migrating from 100PcVatFreeBridge range names, then you must add
                            Qn_VAT_PERIOD_START and Qn_VAT_PERIOD_END range names to your data source file
                            or use the 100PcMTD MTD_VAT template
                            """.trimIndent()
                        )
                    }
                } else {
                    throw Exception("\n\nVAT data not found in any source data file")
                }
            }

            // finalKey is non-null here, since each null case above throws.
            val key = finalKey

            // Create map of all VAT-related cells
            val vatBoxCells = (1..9).filter { n -> n in listOf(1, 2, 4, 6, 7, 8, 9) }
                .associate { box -> "$box" to storedData["${key}VAT_BOX$box"] }

            // Update search state with found cells
            searchState.apply {
                vatDueSales = vatBoxCells["1"]
                vatDueAcquisitionsNI = vatBoxCells["2"]
                vatReclaimedCurrPeriod = vatBoxCells["4"]
                totalValueSales = vatBoxCells["6"]
                totalValuePurchases = vatBoxCells["7"]
                totalValueGoodsSuppliedExVAT = vatBoxCells["8"]
                totalAcquisitionsExVAT = vatBoxCells["9"]
            }
        }

        private fun validateRequiredFields(
            searchState: VatBoxSearchState
        ) {
            // Boxes 1, 4, 6 and 7 are required, while boxes 2, 8 and 9 may be absent and count as
            // zero later. All missing required boxes are reported together in one exception, one
            // message per line.
            val errorMessages = mutableListOf<String>()

            if (searchState.vatDueSales == null) {
                errorMessages.add("Box 1 VAT due on sales not found")
            }
            if (searchState.vatReclaimedCurrPeriod == null) {
                errorMessages.add("Box 4 VAT reclaimed on purchases not found")
            }
            if (searchState.totalValueSales == null) {
                errorMessages.add("Box 6 Total value sales not found")
            }
            if (searchState.totalValuePurchases == null) {
                errorMessages.add("Box 7 Total value purchases not found")
            }

            if (errorMessages.isNotEmpty()) {
                throw Exception(errorMessages.joinToString("\n"))
            }
        }

        private fun createVatReturn(
            obligation: VatObligations.VatObligation,
            searchState: VatBoxSearchState
        ): VatReturn {
            // The !! uses rely on validateRequiredFields having thrown for any missing required
            // box. Box 3 is box 1 plus box 2, rounded half-up to two places through its decimal
            // text; for example, 100.005 plus 0 gives 100.01. Box 5 is the absolute difference
            // from box 4; for example, boxes 1, 2 and 4 of 200, 0 and 250.5 give 50.5. Boxes 6 to
            // 9 are floored, so 1234.99 becomes 1234.0.
            val vatReturn = VatReturn(
                periodKey = obligation.periodKey,
                vatDueSales = searchState.vatDueSales!!.toDouble(),
                vatDueAcquisitions = searchState.vatDueAcquisitionsNI?.toDouble() ?: 0.0,
                totalVatDue = (searchState.vatDueSales!!.toDouble() + (searchState.vatDueAcquisitionsNI?.toDouble()
                    ?: 0.0)).toString().toBigDecimal().setScale(2, RoundingMode.HALF_UP).toDouble(),
                vatReclaimedCurrPeriod = searchState.vatReclaimedCurrPeriod!!.toDouble(),
                // Box 5 is the difference between box 3 (boxes 1 and 2) and box 4.
                netVatDue = abs(
                    searchState.vatDueSales!!.toDouble() + (searchState.vatDueAcquisitionsNI?.toDouble() ?: 0.0) -
                        searchState.vatReclaimedCurrPeriod!!.toDouble()
                ).toBigDecimal().setScale(2, RoundingMode.HALF_UP).toDouble(),
                totalValueSales = floor(searchState.totalValueSales!!.toDouble()),
                totalValuePurchases = floor(searchState.totalValuePurchases!!.toDouble()),
                totalValueGoodsSuppliedExVAT = floor(
                    searchState.totalValueGoodsSuppliedExVAT?.toDouble() ?: 0.0
                ),
                totalAcquisitionsExVAT = floor(searchState.totalAcquisitionsExVAT?.toDouble() ?: 0.0),
                finalised = true
            )

            // Add source maps
            vatReturn.addSourceMap("periodKey", "", "HMRC")
            // The period key comes from the obligation, so it is mapped to HMRC with no reference.
            // Each cell-based box records its cell reference and path, derived boxes are marked
            // Calculated, and optional boxes are mapped only when their cell exists.
            vatReturn.addSourceMap(
                "vatDueSales", searchState.vatDueSales!!.cellReference, searchState.vatDueSales!!.path
            )
            searchState.vatDueAcquisitionsNI?.let {
                vatReturn.addSourceMap(
                    "vatDueAcquisitions", it.cellReference, it.path
                )
            }
            vatReturn.addSourceMap("totalVatDue", "", "Calculated")
            vatReturn.addSourceMap(
                "vatReclaimedCurrPeriod",
                searchState.vatReclaimedCurrPeriod!!.cellReference,
                searchState.vatReclaimedCurrPeriod!!.path
            )
            vatReturn.addSourceMap("netVatDue", "", "Calculated")
            vatReturn.addSourceMap(
                "totalValueSales", searchState.totalValueSales!!.cellReference, searchState.totalValueSales!!.path
            )
            vatReturn.addSourceMap(
                "totalValuePurchases",
                searchState.totalValuePurchases!!.cellReference,
                searchState.totalValuePurchases!!.path
            )
            searchState.totalValueGoodsSuppliedExVAT?.let {
                vatReturn.addSourceMap("totalValueGoodsSuppliedExVAT", it.cellReference, it.path)
            }
            searchState.totalAcquisitionsExVAT?.let {
                vatReturn.addSourceMap("totalAcquisitionsExVAT", it.cellReference, it.path)
            }

            return vatReturn
        }

    }

    /**
     * Fulfilled obligations are judged by HMRC's copy and unfulfilled ones by the data-source
     * return; the getters below switch on this.
     */
    val isFulfilled: Boolean
        get() = obligation.fulfilled
    /**
     * Missing means no result was recorded for the side that counts. A failed result is not
     * missing; it surfaces through the error message instead.
     */
    val isMissing: Boolean
        get() = if (isFulfilled) hmrcResult == null else dataResult == null
    val dataReturn: VatReturn?
        get() = dataResult?.getOrNull()
    val hmrcReturn: VatReturn?
        get() = hmrcResult?.getOrNull()
    /**
     * Each error message is reported only for the side that counts, so a data error on a fulfilled
     * obligation stays hidden.
     */
    val dataErrorMessage: String?
        get() = if (isFulfilled) null else dataResult?.exceptionOrNull()?.message
    val hmrcErrorMessage: String?
        get() = if (isFulfilled) hmrcResult?.exceptionOrNull()?.message else null
    val hasUnfulfilledData: Boolean
        get() = !isFulfilled && dataReturn != null
    /**
     * Null when the relevant result is absent or failed.
     */
    val currentReturn: VatReturn?
        get() = if (isFulfilled) hmrcReturn else dataReturn
    val statusDescription: String
        get() = obligation.statusDescription
}
