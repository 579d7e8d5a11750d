/*
 * Compares the employment amendments parsed from a data source against the employments HMRC holds,
 * and sorts each difference into named change categories. The constructor merges HMRC and customer
 * employments, then the init block runs buildChangeSet, which fills the categories in a fixed
 * order. A shared set of claimed employment IDs makes later categories skip employments an earlier
 * one took. The getters read the resulting map to expose ID lists and alignment flags. The
 * companion parser builds an EmploymentIncomeDS from repository values, copies employer details
 * into directorship data, drops empty share and lump-sum lists, and fails on validation errors.
 */
package uk.co.norviria.pcmtd.data.finalreturn

import kotlinx.serialization.Serializable
import uk.co.norviria.pcmtd.data.finalreturn.EmploymentIncomeDS.Amendment
import unnamed.DataRepository
import unnamed.EmploymentDetails
import unnamed.StringCell
import unnamed.PageResult
import unnamed.ReturnSection
import unnamed.StatusFlags
import unnamed.StructWriter

data class EmploymentsDataModel(
    val dataEmploymentAndDetails: Result<EmploymentIncomeDS>,
    val hmrcEmploymentAndDetails: Result<EmploymentDetails>
): StatusFlags {
    /**
     * An HMRC employment whose ID also appears among the customer employments is dropped, so the
     * customer entry wins, and all customer employments are appended after the HMRC ones. This
     * property must stay declared above the init block, because Kotlin runs initializers in
     * textual order and buildChangeSet reads it.
     */
    private val employments: List<Employment> = hmrcEmployments().filter { hmrc -> customerEmployments().none { it.employmentId == hmrc.employmentId }  } + customerEmployments()
    /**
     * Keyed by category name: Add, Delete, Ignore, Unignore, UpdateFinancialDetails,
     * UpdateStudentLoanBiK, UpdateDirectorshipAndDividendInfo, Update or Unaltered. Each pair is
     * (amendment, employment). Add entries have a null employment and Delete entries a null
     * amendment. A key is present only when its list is non-empty.
     */
    val changes: Map<String, List<Pair<Amendment?,Employment?>>>
    /**
     * Holds the message set during the final pass of buildChangeSet, or null; when several
     * employments trigger it, the last one wins.
     */
    val validationError: String?

    init {
        val (changeMap, message) = buildChangeSet()
        changes = changeMap
        validationError = message
    }

    /**
     * These getters re-read the two Results on every call, so a failed load gives null or an empty
     * list instead of throwing.
     */
    val dataAmendments get() = dataEmploymentAndDetails.getOrNull()?.amendments ?: listOf()
    val dataSummary get() = dataEmploymentAndDetails.getOrNull()?.nonPayeEmploymentIncome
    val hmrcNonPayeEmployment get() = hmrcEmploymentAndDetails.getOrNull()?.nonPayeEmployment
    val dataIncomeDetails get() = dataEmploymentAndDetails.getOrNull()?.otherEmploymentIncome
    val hmrcIncomeDetails get() = hmrcEmploymentAndDetails.getOrNull()?.otherEmploymentIncome
    val dataError get() = dataEmploymentAndDetails.exceptionOrNull()?.message
    val hmrcError get() = hmrcEmploymentAndDetails.exceptionOrNull()?.message

    /**
     * Gives the same amendments as the Add category, recomputed on each call rather than read from
     * changes.
     */
    val unmatchedAmendments get() = dataAmendments.filter { amendment ->
        employments.none { amendment.matches(it) }
    }
    /**
     * The mapNotNull drops the null employments, so these four lists hold only IDs of employments
     * in the named category.
     */
    val deleteIds get() = changes["Delete"]?.mapNotNull { (_, employment) -> employment?.employmentId } ?: listOf()

    val deleteAmountIds get() = changes["DeleteAmount"]?.mapNotNull { (_, employment) -> employment?.employmentId } ?: listOf()

    val ignoreIds get() = changes["Ignore"]?.mapNotNull { (_, employment) -> employment?.employmentId } ?: listOf()

    val unignoreIds get() = changes["Unignore"]?.mapNotNull { (_, employment) -> employment?.employmentId } ?: listOf()

    /**
     * False both when parsing failed (null) and when the parsed data is empty.
     */
    override val isComplete get() = dataEmploymentAndDetails.getOrNull()?.isEmpty == false
    /**
     * HMRC counts as having data if it has any employment, a tips figure, or other employment
     * income.
     */
    override val isValid get() = hmrcEmploymentAndDetails.getOrNull()?.hasAnyEmployment() == true || hmrcNonPayeEmployment?.nonPayeIncome?.tips != null || hmrcIncomeDetails?.hasData() == true
    override val isMatched get() = isAligned

    /**
     * Since && binds tighter than ||, the last clause holds when neither side has other income
     * data, or when both match. Example: changes = {Unaltered: [...]} has size 1 and passes the
     * first clause. Equal tips include both being null.
     */
    val isAligned
        get() = (changes.isEmpty() || (changes.size == 1 && changes["Unaltered"]?.isNotEmpty() == true)) &&
                dataSummary?.tips == hmrcNonPayeEmployment?.nonPayeIncome?.tips &&
                (dataIncomeDetails?.dataStruct?.hasData() != true && hmrcIncomeDetails?.hasData() != true ||
                        dataIncomeDetails?.dataStruct?.isDataMatch(hmrcIncomeDetails?.dataStruct) == true)

    /**
     * The data side counts as empty when it failed to load (isEmpty != false), but a failed HMRC
     * load makes the result false, because null == false is false.
     */
    fun hasNoEmployments() = (dataEmploymentAndDetails.getOrNull()?.isEmpty != false && hmrcEmploymentAndDetails.getOrNull()?.hasAnyEmployment() == false)

    /**
     * Returns false for a customer employment, true for an HMRC one, and null when the ID matches
     * neither or the argument is null. The customer check runs first, so an ID present in both
     * lists reports false.
     */
    fun sourceOf(employment: Employment?) = employment?.let {
        when {
            customerEmployments().any { tip -> tip.employmentId == employment.employmentId } -> false
            hmrcEmployments().any { tip -> tip.employmentId == employment.employmentId } -> true
            else -> null
        }
    }

    private fun hmrcEmployments(): List<Employment> = hmrcEmploymentAndDetails.getOrNull()?.employments ?: listOf()

    private fun customerEmployments(): List<Employment> = hmrcEmploymentAndDetails.getOrNull()?.customEmployments ?: listOf()

    /**
     * Each pass after Add records the employment IDs it claims in set, and later passes filter
     * those IDs out. This gives priority: Delete, then Ignore/Unignore, financial, student loan,
     * directorship, and finally Update/Unaltered.
     */
    private fun buildChangeSet(): Pair<Map<String, List<Pair<Amendment?,Employment?>>>, String?>  {
        var validationMessage: String? = null
        val result = buildMap<String, List<Pair<Amendment?,Employment?>>> {
            val set: MutableSet<String> = mutableSetOf()
            val addList = dataAmendments.filter { amendment ->
                employments.none { amendment.matches(it) }
            }
            if (addList.isNotEmpty()) {
                put("Add", addList.map { Pair(it,null) })
            }
            val matchedAmendments = mutableListOf<Amendment>()
            // A customer employment is deleted when no amendment matches it, or when an amendment
            // already found for an earlier customer employment also matches it. Example: C1 and C2
            // both match amendment A. C1 is kept and records A, then C2 sees A match and is
            // deleted.
            val deleteList = customerEmployments().filter { employment ->
                val amendmentFound = dataAmendments.find { it.matches(employment) }
                if (amendmentFound == null) {
                    true
                } else {
                    val matched = matchedAmendments.any { it.matches(employment) }
                    matchedAmendments.add(amendmentFound)
                    matched
                }
            }
            if (deleteList.isNotEmpty()) {
                deleteList.forEach { set.add(it.employmentId) }
                put("Delete", deleteList.map { Pair(null,it) })
            }
            val ignoreList = mutableListOf<Pair<Amendment?,Employment?>>()
            val unignoreList = mutableListOf<Pair<Amendment?,Employment?>>()
            // Only HMRC employments are considered. Ignore needs ignore == true and a null or
            // empty dateIgnored. Unignore needs ignore == false and any non-null dateIgnored. An
            // amendment with ignore == null takes neither path.
            hmrcEmployments().forEach { employment ->
                val amendment = dataAmendments.find { it.matches(employment) }
                if (amendment?.ignore == true && employment.dateIgnored.isNullOrEmpty()) {
                    set.add(employment.employmentId)
                    ignoreList.add(Pair(amendment,employment))
                } else if (amendment?.ignore == false && employment.dateIgnored != null) {
                    set.add(employment.employmentId)
                    unignoreList.add(Pair(amendment,employment))
                }
            }
            if (ignoreList.isNotEmpty()) {
                put("Ignore", ignoreList)
            }
            if (unignoreList.isNotEmpty()) {
                put("Unignore", unignoreList)
            }
            // An employment is included when either side has financial details and the amendment
            // side is absent or its data differs. If the amendment has none but HMRC has some, it
            // is included; if both are null, it is skipped.
            val financialList = mutableListOf<Pair<Amendment?,Employment?>>()
            employments.filter { it.employmentId !in set }.forEach { employment ->
                dataAmendments.find { it.matches(employment) }?.let {  amendment ->
                    val ds4 = amendment.employment
                    val ds4HMRC = employment.financialDetail
                    if ((ds4 != null || ds4HMRC != null) && (ds4 == null || !ds4.dataStruct.isDataMatch(ds4HMRC?.dataStruct))) {
                        set.add(employment.employmentId)
                        financialList.add(Pair(amendment, employment))
                    }
                }
            }
            if (financialList.isNotEmpty()) {
                put("UpdateFinancialDetails", financialList)
            }
            // The rule is the same as for financial details, except that the submittedOn field is
            // left out of the comparison.
            val studentList = mutableListOf<Pair<Amendment?,Employment?>>()
            employments.filter { it.employmentId !in set }.forEach { employment ->
                dataAmendments.find { it.matches(employment) }?.let {  amendment ->
                    val ds5 = amendment.studentLoanBenefits
                    val ds5Hmrc = employment.studentLoanBenefitsInKind
                    if ((ds5 != null || ds5Hmrc != null) && (ds5 == null || !ds5.dataStruct.isDataMatch(ds5Hmrc?.dataStruct, listOf("submittedOn")))) {
                        set.add(employment.employmentId)
                        studentList.add(Pair(amendment, employment))
                    }
                }
            }
            if (studentList.isNotEmpty()) {
                put("UpdateStudentLoanBiK", studentList)
            }
            // The rule is the same again for directorship and dividend details, also ignoring
            // submittedOn.
            val directorshipList = mutableListOf<Pair<Amendment?,Employment?>>()
            employments.filter { it.employmentId !in set }.forEach { employment ->
                dataAmendments.find { it.matches(employment) }?.let { amendment ->
                    val ds = amendment.directorshipAndDividendInformation
                    val dai = employment.directorshipAndDividendInfo
                    if ((ds != null || dai != null) && (ds == null || !ds.dataStruct.isDataMatch(dai?.dataStruct, listOf("submittedOn")))) {
                        set.add(employment.employmentId)
                        directorshipList.add(Pair(amendment, employment))
                    }
                }
            }
            if (directorshipList.isNotEmpty()) {
                put("UpdateDirectorshipAndDividendInfo", directorshipList)
            }
            // Every remaining employment lands in exactly one of Update or Unaltered. An
            // employment with no matching amendment goes to Unaltered with a null amendment.
            val updateList = mutableListOf<Pair<Amendment?, Employment?>>()
            val unalteredList = mutableListOf<Pair<Amendment?, Employment?>>()
            employments.filter { it.employmentId !in set }.forEach { employment ->
                val amendment = dataAmendments.find { it.matches(employment) }
                if (amendment != null) {
                    // Setting the message does not stop the employment from being classified
                    // below; the error is only reported through validationError.
                    if (amendment.ignore != null && customerEmployments().contains(employment)) {
                        validationMessage = "Cannot ignore/unignore a customer-defined employment : ${employment.employerName} starting ${employment.startDate}"
                    }
                    // Update is chosen when the employer reference, cessation date, payroll ID or
                    // pension flag differ, or when an HMRC employment's ignore state differs under
                    // the same rule used for Ignore/Unignore.
                    if (amendment.employerRef != employment.employerRef ||
                        amendment.cessationDate != employment.cessationDate ||
                        amendment.payrollId != employment.payrollId ||
                        amendment.occupationalPension != employment.occupationalPension ||
                        (amendment.ignore != null && (hmrcEmployments().contains(employment) && ((employment.dateIgnored.isNullOrEmpty() && amendment.ignore == true) || (employment.dateIgnored != null && amendment.ignore == false))))
                    ) {
                        updateList.add(Pair(amendment, employment))
                    } else {
                        unalteredList.add(Pair(amendment, employment))
                    }
                } else {
                    unalteredList.add(Pair(null, employment))
                }
            }

            if (updateList.isNotEmpty()) {
                put("Update", updateList)
            }
            if (unalteredList.isNotEmpty()) {
                put("Unaltered", unalteredList)
            }
        }

        // The message is returned next to the map because the init block needs both results from a
        // single run.
        return Pair(result, validationMessage)
    }

    /**
     * Only employerName, startDate and occupationalPension have no default, so the other fields
     * may be omitted when the payload is built or decoded.
     */
    @Serializable
    data class CreateEmploymentPayload(
        val employerRef: String? = null,
        val employerName: String,
        val startDate: String,
        val cessationDate: String? = null,
        val payrollId: String? = null,
        val occupationalPension: Boolean
    )

    companion object {
        /**
         * mapCatching turns any exception thrown inside the block, such as an AddFailure error or
         * a failed validity check, into a failed Result. A failure from findData passes through
         * unchanged.
         */
        fun parseEmploymentIncome(dataRepository: DataRepository): Result<EmploymentIncomeDS> {
            return dataRepository.findData(ReturnSection.EMPLOYMENT_INCOME).mapCatching { values ->
                val employmentIncome = EmploymentIncomeDS()
                val sw = StructWriter(employmentIncome.dataStruct)
                // Values are written in the order returned, and the first AddFailure aborts the
                // whole parse.
                for ((s, iv) in values) {
                    val tadv = sw.writeValues(s, iv)
                    if (tadv is PageResult.AddFailure) {
                        throw tadv.error
                    }
                }
                for (amendment in employmentIncome.amendments) {
                    // copy the employer's name and reference into the directorship details
                    amendment.directorshipAndDividendInformation?.let { directorshipAndDividendInformation ->
                        if (directorshipAndDividendInformation.hasData()) {
                            // This copy runs only when the directorship block has data.
                            // companyNumber keeps the text after the last "/" of employerRef, so
                            // "123/AB456" becomes "AB456", with the original cell reference and
                            // path kept.
                            amendment.dataStruct.getDataValue("employerName")?.let {
                                directorshipAndDividendInformation.dataStruct.tryAddDataValue("companyName", it)
                            }
                            amendment.dataStruct.getDataValue("employerRef")?.let {
                                directorshipAndDividendInformation.dataStruct.tryAddDataValue("companyNumber", StringCell(it.toString().substringAfterLast("/"), it.cellReference, it.path))
                            }
                        }
                    }
                }
                // A list is removed only when it is present and empty; a null list leaves the
                // struct unchanged.
                if (employmentIncome.otherEmploymentIncome?.shareOptions?.isEmpty() == true) {
                    employmentIncome.otherEmploymentIncome?.dataStruct?.removeDataValue("shareOption")
                }
                if (employmentIncome.otherEmploymentIncome?.sharesAwardedOrReceived?.isEmpty() == true) {
                    employmentIncome.otherEmploymentIncome?.dataStruct?.removeDataValue("sharesAwardedOrReceived")
                }
                if (employmentIncome.otherEmploymentIncome?.lumpSums?.isEmpty() == true) {
                    employmentIncome.otherEmploymentIncome?.dataStruct?.removeDataValue("lumpSums")
                }
                // A non-null message from validityCheck becomes an IllegalArgumentException, which
                // mapCatching returns as a failure.
                employmentIncome.dataStruct.validityCheck()?.let {
                    throw IllegalArgumentException(it)
                }
                employmentIncome
            }
        }
    }


}
