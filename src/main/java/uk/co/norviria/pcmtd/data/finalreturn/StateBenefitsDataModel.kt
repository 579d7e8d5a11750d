/*
 * Reconciles a list of state-benefit amendments against the benefits already held, which are
 * HMRC-supplied plus customer-added, and turns the differences into request payloads. Both inputs
 * arrive as Result values, and a failed or null result reads as an empty list. The init block
 * sorts every amendment and benefit once into named change groups in changesByType. The id
 * getters, status flags and request builders then read that map or the merged benefit list. The
 * companion's parseAmendments builds the amendment side from a data repository, writing each
 * path/value pair into a struct and then validating it.
 */
package uk.co.norviria.pcmtd.data.finalreturn

import kotlinx.serialization.Serializable
import unnamed.DataRepository
import unnamed.PageResult
import unnamed.ReturnSection
import unnamed.StateBenefitAmendments
import unnamed.StateBenefitAmendments.StateBenefitAmendment
import unnamed.StatusFlags
import unnamed.StructWriter
import unnamed.ValueMatcher
import unnamed.CorrelationIdPlugin

/**
 * Failures in either input are kept rather than thrown; dataAmendError and hmrcError expose their
 * messages, while the list getters fall back to empty lists.
 */
class StateBenefitsDataModel(
    val dataAmendBenefits: Result<StateBenefitAmendments?>,
    private val hmrcBenefits: Result<StateBenefits?>
) : StatusFlags {

    /**
     * Both getters re-read the Result on each access, so an HMRC failure simply yields no benefits
     * of either kind.
     */
    private val hmrcStateBenefits get() = hmrcBenefits.getOrNull()?.stateBenefits ?: listOf()
    private val customerAddedBenefits get() = hmrcBenefits.getOrNull()?.customerAddedStateBenefits ?: listOf()

    fun amendBenefits() = dataAmendBenefits.getOrNull()?.amendments ?: listOf()
    fun dataAmendError() = dataAmendBenefits.exceptionOrNull()?.message
    fun hmrcError() = hmrcBenefits.exceptionOrNull()?.message

    /*
        The HMRC benefits that are not also customer-added, followed by the customer-added ones.
     */
    private val allBenefits = hmrcStateBenefits.filterNot { x -> customerAddedBenefits.any { y -> x.benefitId==y.benefitId } } + customerAddedBenefits

    /**
     * The customer-added check runs first, so an id present in both lists returns false; true
     * means HMRC-only, and null covers a null argument or an id found in neither list.
     */
    fun classifyBenefit(benefit: StateBenefit?): Boolean? =
        if (benefit==null) null
        else if (customerAddedBenefits.any { x -> x.benefitId==benefit.benefitId }) false
        else if (hmrcStateBenefits.any { x -> x.benefitId==benefit.benefitId }) true
        else null

    /*
       An 'unmatched' amendment is one that cannot be matched to any of the existing benefits
    */
    private fun findUnmatchedAmendBenefits() : List<StateBenefitAmendment> =
        amendBenefits().filter { amendBenefit -> allBenefits.none { y -> amendBenefit.matchesBenefit(y)} }

    /**
     * True only when the amendments loaded successfully, are non-null and are not flagged absent;
     * the HMRC side plays no part.
     */
    override val isComplete: Boolean get() {
        val so = dataAmendBenefits.getOrNull()
        return so!=null && ! so.isAbsent
    }
    /**
     * Uses the merged list, so one customer-added benefit alone is enough even when HMRC supplied
     * none.
     */
    override val isValid: Boolean get() = allBenefits.isNotEmpty()

    /**
     * Keys are present only for non-empty groups, so a missing key means that change type does not
     * occur.
     */
    val changesByType: Map<String, List<Pair<StateBenefitAmendment?, StateBenefit?>>>
    val validationError: String?

    init {
        /*
         Sorts the amendments and benefits by the change each one needs:
         Add, Delete, DeleteAmount, Ignore, Unignore, Update or Unaltered
      */
        var dateError: String? = null
        // allBenefits is declared above this block, so its initializer has already run; Kotlin
        // runs property initializers and init blocks in declaration order.
        val changes = buildMap<String, List<Pair<StateBenefitAmendment?, StateBenefit?>>> {
            // ids of benefits already handled by a delete or an (un)ignore
            val deletedIds = mutableSetOf<String>()

            // The same filter as findUnmatchedAmendBenefits, so the Add group and toCreateRequests
            // always agree on which amendments are new.
            val add = amendBenefits().filter { b ->
                allBenefits.none { i ->
                    b.matchesBenefit(i)
                }
            }.map { Pair<StateBenefitAmendment?, StateBenefit?>(it, null) }
            if (add.isNotEmpty())
                put("Add", add)

            // Only customer-added benefits can be deleted outright; an HMRC benefit with no
            // amendment instead lands in Unaltered further down.
            val delete = customerAddedBenefits.filter { i ->
                amendBenefits().none { b ->
                    b.matchesBenefit(i)
                }
            }.map { b -> Pair(null, b) }
            if (delete.isNotEmpty()) {
                delete.forEach { deletedIds.add(it.second.benefitId) }
                put("Delete", delete)
            }

            /*
                deleteChanges are where an amendment corresponds to an existing customer-added benefit which has values
                but the amendment has been cleared of them - i.e. amount null, or amount and tax == 0
             */
            val deleteChanges = mutableListOf<Pair<StateBenefitAmendment?, StateBenefit?>>()
            // Only the first matching amendment counts. For example, an amendment with amount 0.0
            // and taxPaid null against a benefit holding amount 120.0 is a DeleteAmount. The same
            // amendment against a benefit with no amount and no tax is skipped here and compared
            // for Update below.
            customerAddedBenefits.forEach { b ->
                amendBenefits().firstOrNull { i -> i.matchesBenefit(b) }?.let { i ->
                    if ((i.amount == null || (i.amount == 0.0 && (i.taxPaid ?: 0.0) == 0.0)) && (b.amount != null || b.taxPaid != null)) {
                        // Recording the id keeps this benefit out of the Update/Unaltered
                        // comparison that follows.
                        deletedIds.add(b.benefitId)
                        deleteChanges.add(Pair(i, b))
                    }
                }
            }
            if (deleteChanges.isNotEmpty())
                put("DeleteAmount", deleteChanges)

            val ignores = mutableListOf<Pair<StateBenefitAmendment?, StateBenefit?>>()
            val unignores = mutableListOf<Pair<StateBenefitAmendment?, StateBenefit?>>()
            hmrcStateBenefits.forEach { b ->
                val i = amendBenefits().firstOrNull { i -> i.matchesBenefit(b) }
                // Ignoring applies only to a benefit not already ignored; return@forEach skips the
                // unignore test for this benefit.
                if (i?.ignore == true && b.dateIgnored.isNullOrEmpty()) {
                    deletedIds.add(b.benefitId)
                    ignores.add(Pair(i, b))
                    return@forEach
                }
                // Unignoring requires an ignored benefit, meaning dateIgnored is non-null, and an
                // explicit false flag; a null flag leaves the benefit for the value comparison.
                if (i?.ignore == false && b.dateIgnored != null) {
                    deletedIds.add(b.benefitId)
                    unignores.add(Pair(i, b))
                }
            }
            if (ignores.isNotEmpty())
                put("Ignore", ignores)
            if (unignores.isNotEmpty())
                put("Unignore", unignores)

            /*
                Having filtered delete and ignore states from the list of benefits all that remains are those items that should be checked against for value changes
             */
            val alters = mutableListOf<Pair<StateBenefitAmendment?, StateBenefit?>>()
            val noops = mutableListOf<Pair<StateBenefitAmendment?, StateBenefit?>>()
            // Every benefit not consumed by Delete, DeleteAmount, Ignore or Unignore ends up in
            // exactly one of Update or Unaltered.
            allBenefits.filterNot { b -> deletedIds.contains(b.benefitId) }
                .forEach { b ->
                    val i = amendBenefits().firstOrNull { i -> i.matchesBenefit(b) }
                    if (i != null) {
                        // The pair is still classified below; only the message of the last such
                        // benefit survives in validationError.
                        if (i.ignore != null && customerAddedBenefits.contains(b))
                            dateError = "Cannot ignore/unignore a customer-defined benefit : ${b.benefitType} starting ${b.startDate}"
                        // an ignore flag that differs from the benefit's ignored state is itself a change
                        val ignoreChanged = i.ignore != null && hmrcStateBenefits.contains(b) &&
                            (b.dateIgnored.isNullOrEmpty() && i.ignore == true || b.dateIgnored != null && i.ignore == false)
                        // An amendment whose amount, end date, start date and tax paid equal the
                        // benefit's and whose ignore flag changes nothing is Unaltered. Any other
                        // difference makes it an Update.
                        if (i.amount == b.amount && i.endDate == b.endDate && (i.amendStartDate ?: i.startDate) == b.startDate && i.taxPaid == b.taxPaid && !ignoreChanged)
                            // Comparison is exact on nullable values. For example, a benefit with
                            // amount 100.0 and taxPaid null against an amendment with 100.0 and
                            // taxPaid 0.0 counts as an Update.
                            noops.add(Pair(i, b))
                        else
                            alters.add(Pair(i, b))
                    } else
                        noops.add(Pair(null, b))
                }
            if (alters.isNotEmpty())
                put("Update", alters)
            if (noops.isNotEmpty())
                put("Unaltered", noops)
        }

        // Assigned only here, so all derived getters see one fixed classification for the lifetime
        // of the object.
        changesByType = changes
        validationError = dateError
    }

    /**
     * Each getter rebuilds its list from changesByType on every call.
     */
    val deleteAmountIds : List<String>
        get() = changesByType["DeleteAmount"]?.mapNotNull { (_, b) -> b?.benefitId } ?: listOf()
    val deletedIds : List<String>
        get() = changesByType["Delete"]?.mapNotNull { (_, b) -> b?.benefitId } ?: listOf()
    val ignoredIds : List<String>
        get() = changesByType["Ignore"]?.mapNotNull { (_, b) -> b?.benefitId } ?: listOf()
    val unignoredIds : List<String>
        get() = changesByType["Unignore"]?.mapNotNull { (_, b) -> b?.benefitId } ?: listOf()

    /**
     * True when there are no groups at all, or when Unaltered is the only one.
     */
    fun isOnlyUnaltered() = changesByType.isEmpty() || (changesByType.size==1 && changesByType["Unaltered"]?.isNotEmpty()==true)
    /**
     * Customer-added benefits are not consulted here, so a model holding only those still counts
     * as having no benefits when the amendments are absent.
     */
    fun hasNoBenefits() = (dataAmendBenefits.getOrNull()?.isAbsent?:true) && hmrcBenefits.getOrNull()?.stateBenefits.isNullOrEmpty()
    override val isMatched: Boolean get() = isOnlyUnaltered()

    /**
     * Serializable payloads sent to the benefit endpoints; a null endDate defaults and may be
     * omitted.
     */
    @Serializable
    data class CreateStateBenefit(val benefitType: String, val startDate: String, val endDate: String? = null)
    @Serializable
    data class AmendStateBenefitDate(val startDate: String, val endDate: String? = null)
    @Serializable
    data class AmendStateBenefitAmount(val amount: Double, val taxPaid: Double?)

    /**
     * Each amendment type is replaced by the canonical entry from benefitTypes that
     * namesEquivalent accepts. An unrecognised type throws, which runCatching turns into a failed
     * Result for the whole list.
     */
    fun toCreateRequests(): Result<List<CreateStateBenefit>> = CorrelationIdPlugin.ignoreCancellation(runCatching {
        findUnmatchedAmendBenefits().map { x ->
            val type = benefitTypes.firstOrNull{ c -> ValueMatcher.namesEquivalent(c,x.benefitType)
            } ?: throw(IllegalArgumentException("${x.benefitType} is not a known benefit type"))
            CreateStateBenefit(type, x.startDate,x.endDate)
        }
    })

    /**
     * Only Update pairs whose effective start date (amendStartDate preferred) or end date differs
     * produce a request. Entries are keyed by benefitId, so a later pair with the same id replaces
     * an earlier one.
     */
    fun toAmendDateRequests(): Result<Map<String, AmendStateBenefitDate>> = CorrelationIdPlugin.ignoreCancellation(runCatching {
        buildMap<String, AmendStateBenefitDate> {
            changesByType["Update"]?.forEach { (amend, benefit) ->
                val startDate = amend?.amendStartDate ?: amend?.startDate
                if (amend != null && !startDate.isNullOrEmpty() && benefit != null && benefit.benefitId.isNotEmpty()
                    && (startDate != benefit.startDate || amend.endDate != benefit.endDate))
                    put(benefit.benefitId, AmendStateBenefitDate(startDate, amend.endDate))
            }
        }
    })

    /**
     * An Update that only changes dates yields no amount request, and an amendment with a null
     * amount never yields one.
     */
    fun toAmendAmountRequests(): Result<Map<String, AmendStateBenefitAmount>> = CorrelationIdPlugin.ignoreCancellation(runCatching {
        buildMap<String, AmendStateBenefitAmount> {
            changesByType["Update"]?.forEach { (amend, benefit) ->
                if (benefit != null && benefit.benefitId.isNotEmpty() && amend != null && amend.amount != null
                    && (amend.amount != benefit.amount || amend.taxPaid != benefit.taxPaid))
                    put(benefit.benefitId, AmendStateBenefitAmount(amend.amount!!, amend.taxPaid))
            }
        }
    })

    /**
     * Shows just the two inputs; the derived groups follow from them.
     */
    override fun toString(): String {
        return "StateBenefitsDataModel(dataAmendBenefits=$dataAmendBenefits, hmrcBenefits=$hmrcBenefits)"
    }

    /**
     * Combines the same two fields that equals compares, keeping hashing consistent with equality.
     */
    override fun hashCode(): Int {
        return dataAmendBenefits.hashCode() * 31 + hmrcBenefits.hashCode()
    }

    /**
     * Two models are equal when both Results are equal, since every other property is derived from
     * them.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StateBenefitsDataModel) return false
        if (dataAmendBenefits != other.dataAmendBenefits) return false
        if (hmrcBenefits != other.hmrcBenefits) return false
        return true
    }

    companion object {
        /**
         * Canonical type names that toCreateRequests matches amendment types against.
         */
        val benefitTypes = listOf(
            "incapacityBenefit",
            "statePension",
            "statePensionLumpSum",
            "employmentSupportAllowance",
            "jobSeekersAllowance",
            "bereavementAllowance",
            "otherStateBenefits"
        )

        /**
         * findData yields a Result of path/value pairs. mapCatching turns any throw below into a
         * failed Result instead of propagating it.
         */
        fun parseAmendments(dataRepository: DataRepository): Result<StateBenefitAmendments> {
            val txs = dataRepository.findData(ReturnSection.STATE_BENEFIT_AMENDMENTS)
            return txs.mapCatching { amends -> // list of path->values
                StateBenefitAmendments().also { st ->
                    val struct = StructWriter(st.dataStruct)
                    amends.forEach {
                        val x = struct.writeValues(it.first, it.second)
                        // The first failed write aborts parsing with that write's own error.
                        if (x is PageResult.AddFailure)
                            throw (x.error)
                    }
                    // validate returns an error message or null; a message fails the whole parse.
                    st.validate()?.also { err ->
                        throw IllegalArgumentException(err)
                    }
                }
            }
        }
    }
}
