/*
 * Gathers four parse results for residential property disposals: a non-PPD section and an
 * override-PPD section, each from a data source and from HMRC. The companion parsers fill a fresh
 * struct from repository pairs, validate it, and return a failed Result on any lookup, write or
 * validation error. The HMRC non-PPD result arrives as a response wrapper, and only its
 * customerAddedDisposals section takes part in comparisons. The flags combine both pairs, and as
 * soon as any of the four sections has disposals, both pairs must match.
 */
package unnamed

/**
 * Bundles the four results for the residential property disposals sections.
 */
class ResidentialDisposalsResult(
    private val dataNonPpdResult: Result<ResidentialDisposalsSection>,
    private val hmrcNonPpdResult: Result<NonPpdResponseSection>,
    private val dataOverrideResult: Result<PropertyDisposals>,
    private val hmrcOverrideResult: Result<PropertyDisposals>
) : StatusFlags {

    companion object {
        fun parseNonPpd(repository: DataRepository): Result<ResidentialDisposalsSection> {
            // When only the override source exists, the non-PPD side becomes an empty successful
            // section instead of a lookup failure.
            if (!repository.hasSource(ReturnSection.RESIDENTIAL_PROPERTY_DISPOSALS_NON_PPD) && repository.hasSource(ReturnSection.RESIDENTIAL_PROPERTY_DISPOSALS_OVERRIDE_PPD)) {
                return Result.success(ResidentialDisposalsSection())
            }
            val rawPairsResult = repository.findData(ReturnSection.RESIDENTIAL_PROPERTY_DISPOSALS_NON_PPD)
            if (rawPairsResult.isFailure) return Result.failure(rawPairsResult.exceptionOrNull()!!)
            return runCatching {
                val rawPairs = rawPairsResult.getOrThrow()
                val section = ResidentialDisposalsSection()
                val writer = StructWriter(section.dataStruct)
                for ((key, value) in rawPairs) {
                    val r = writer.writeValues(key, value)
                    // The first rejected pair aborts the parse with that error.
                    if (r is PageResult.AddFailure) throw r.error
                }
                val err = section.validationError
                // Validation runs the schema check and then a net gain and loss check on each
                // entry.
                if (err != null) throw IllegalArgumentException(err)
                section
            }
        }

        fun parseOverridePpd(repository: DataRepository): Result<PropertyDisposals> {
            // This mirrors parseNonPpd: if only the non-PPD source exists, an empty
            // PropertyDisposals is returned.
            if (!repository.hasSource(ReturnSection.RESIDENTIAL_PROPERTY_DISPOSALS_OVERRIDE_PPD) && repository.hasSource(ReturnSection.RESIDENTIAL_PROPERTY_DISPOSALS_NON_PPD)) {
                return Result.success(PropertyDisposals())
            }
            val rawPairsResult = repository.findData(ReturnSection.RESIDENTIAL_PROPERTY_DISPOSALS_OVERRIDE_PPD)
            if (rawPairsResult.isFailure) return Result.failure(rawPairsResult.exceptionOrNull()!!)
            return runCatching {
                val rawPairs = rawPairsResult.getOrThrow()
                val disposals = PropertyDisposals()
                val writer = StructWriter(disposals.dataStruct)
                for ((key, value) in rawPairs) {
                    val r = writer.writeValues(key, value)
                    if (r is PageResult.AddFailure) throw r.error
                }
                // Drop empty disposal lists
                if (disposals.multiplePropertyDisposals.isEmpty()) {
                    disposals.dataStruct.removeDataValue("multiplePropertyDisposals")
                }
                if (disposals.singlePropertyDisposals.isEmpty()) {
                    disposals.dataStruct.removeDataValue("singlePropertyDisposals")
                }

                val err = disposals.validate()
                if (err != null) throw IllegalArgumentException(err)
                disposals
            }
        }
    }

    val dataNonPpd: ResidentialDisposalsSection? get() = dataNonPpdResult.getOrNull()
    /**
     * Unwraps the response to its customerAddedDisposals section, which is null if the parse
     * failed or that sub-struct is absent.
     */
    val hmrcNonPpd: ResidentialDisposalsSection? get() = hmrcNonPpdResult.getOrNull()?.customerAddedDisposals

    /** Date on which the HMRC Non-PPD response was submitted (formatted), or null if not present. */
    val hmrcSubmittedOn: String? get() = hmrcNonPpdResult.getOrNull()?.submittedOn?.let { DateFormatter.formatDate(it) }

    val dataOverride: PropertyDisposals? get() = dataOverrideResult.getOrNull()
    val hmrcOverride: PropertyDisposals? get() = hmrcOverrideResult.getOrNull()

    /**
     * The non-PPD error is reported first, and the override error shows only when the non-PPD
     * parse succeeded.
     */
    val dataErrorMessage: String?
        get() = dataNonPpdResult.exceptionOrNull()?.message
            ?: dataOverrideResult.exceptionOrNull()?.message

    val hmrcErrorMessage: String?
        get() = hmrcNonPpdResult.exceptionOrNull()?.message
            ?: hmrcOverrideResult.exceptionOrNull()?.message

    /** Non-PPD sections must match (ignoring submittedOn). */
    fun matchesNonPpd(): Boolean {
        // A failed data-side parse counts as a mismatch, even when HMRC has no non-PPD disposals
        // either.
        val dataSection = dataNonPpd ?: return false
        return dataSection.dataStruct.isDataMatch(
            hmrcNonPpd?.dataStruct,
            listOf("submittedOn"),
        )
    }

    /** Override sections must match exactly. */
    fun matchesOverride(): Boolean {
        // No fields are ignored here, and a failed data-side parse is a mismatch.
        val dataOverride = dataOverride ?: return false
        return dataOverride.dataStruct.isDataMatch(hmrcOverride?.dataStruct)
    }

    // --- Flag accessors ---
    // isMatched = both pairs match (true when neither has data)
    // isComplete = DataSource has any disposals (regardless of HMRC)
    // isValid = HMRC has any disposals (regardless of DataSource)

    fun isConsistent(): Boolean {
        // Example: HMRC override has one disposal and both non-PPD sides are empty, so
        // hasOverrideData is true and both matchesNonPpd and matchesOverride must hold.
        if (!hasNonPpdData() && !hasOverrideData()) return true
        return matchesNonPpd() && matchesOverride()
    }

    /**
     * Only the disposals list is checked, so a section with other fields but no entries counts as
     * empty.
     */
    fun hasNonPpdData(): Boolean =
        dataNonPpd?.hasDisposals() == true || hmrcNonPpd?.hasDisposals() == true

    fun hasOverrideData(): Boolean =
        dataOverride?.hasAnyDisposals() == true || hmrcOverride?.hasAnyDisposals() == true

    fun hasAnyData(): Boolean = hasNonPpdData() || hasOverrideData()

    /**
     * A failed parse on either data side leaves that side null, and it adds nothing to this flag.
     */
    override val isComplete: Boolean
        get() = dataNonPpd?.hasDisposals() == true || dataOverride?.hasAnyDisposals() == true

    override val isValid: Boolean
        get() = hmrcNonPpd?.hasDisposals() == true || hmrcOverride?.hasAnyDisposals() == true

    override val isMatched: Boolean
        get() = isConsistent()
}
