/*
 * Builds and holds the annual allowances and adjustments submission for foreign properties. The
 * constructor passes the imported allowances and the HMRC result to SubmissionState, along with
 * the import's warning text. buildAllowances resolves annual summary rows for each property,
 * writes them into a ForeignProperty struct and appends it to the "foreignProperty" list. It then
 * checks validity and trims the allowances of properties that carry a property income allowance.
 * It returns the allowances together with the collected warnings.
 */
package unnamed

import uk.co.norviria.pcmtd.data.BusinessSummary
import uk.co.norviria.pcmtd.data.ForeignPropertyDetail

/**
 * Warning text that is blank after trimming becomes null, so an import with no warnings passes
 * null. A failed or absent import also passes null.
 */
class ForeignPropertyAllowances(businessSummary: BusinessSummary,
                                taxYear : String,
                                dataFPAAARes : Result<Pair<PropertyAllowances, String>>?,
                                hmrcFPAAARes : Result<PropertyAllowances>?) :
    SubmissionState<PropertyAllowances>( businessSummary, taxYear,
        dataFPAAARes?.map { it.first }, hmrcFPAAARes,
        dataFPAAARes?.getOrNull()?.second?.trim()?.ifEmpty { null }) {

    val result: PropertyAllowances?
        get() = dataSubmission


    companion object {
        /**
         * Any exception thrown inside runCatching becomes a failed Result, including write
         * failures, add failures and the validity error. A property with no resolvable data only
         * adds a warning line.
         */
        fun buildAllowances(data: DataRepository, businessSummary: BusinessSummary, foreignProperties: List<ForeignPropertyDetail>
        ): Result<Pair<PropertyAllowances, String>> {
            val forAllowances = PropertyAllowances()
            return runCatching {
                var warnings = ""
                foreignProperties.forEach {
                    // A failed resolve and a null result are treated the same way, and
                    // return@forEach skips only the current property.
                    val importedData = data.resolveData( businessSummary, ReturnSection.ANNUAL_SUMMARY, it.propertyName.trim()).getOrNull() ?: run {
                        warnings += "Warning: No Foreign Property Annual Allowances or Adjustments found for property '${it.propertyName}'\n"
                        return@forEach
                    }

                    val forProperty = PropertyAllowances.ForeignProperty()
                    val allowances = StructWriter(forProperty.getStruct())
                    importedData.forEach { (label, importedData) ->

                        if ( label == "propertyname" ) {
                            // The name row is not written as a value. The property's id is stored
                            // under "propertyid" instead, as an empty string when the id is null.
                            allowances.setString("propertyid", it.propertyId ?: "")
                        } else {
                            val writeResult = allowances.writeValues(label, importedData)
                            if (writeResult is PageResult.AddFailure) {
                                throw writeResult.error
                            }
                        }
                    }
                    // An empty structured building allowance list is removed, so it is not left in
                    // the struct.
                    if (forProperty.getAllowances()?.getStructuredAllowances()?.isEmpty() == true) {
                        forProperty.getAllowances()?.removeDataValue("structuredBuildingAllowance")
                    }
                    // Any result other than Success aborts the whole build.
                    val addResult = forAllowances.getDataStruct().addListItem("foreignProperty", forProperty.getStruct())
                    if (addResult !is PageResult.Success) {
                        error("Failed to add foreign property '${it.propertyName}': $addResult")
                    }
                }
                // Validation runs before the trimming below, so it sees every imported allowance
                // field.
                forAllowances.getValidityError()?.let { throw IllegalArgumentException(it) }
                (forAllowances.getDataStruct().getDataValue("foreignProperty") as? ObjectListCell)?.value?.forEach { itemValue ->
                    val item = (itemValue as StructValue).struct
                    val  forProp = PropertyAllowances.ForeignProperty(item)

                    if (forProp.hasPropertyIncomeAllowance()) {
                        val existingTotalStruct = forProp.getAllowances()

                        // Logic: Only overwrite if more than 1 data item is present/imported
                        val currentDataCount = existingTotalStruct?.getStruct()?.msgData?.dataFields?.size ?: 0
                        // For example, allowances holding propertyIncomeAllowance and
                        // annualInvestmentAllowance give a count of 2, so only
                        // propertyIncomeAllowance survives. A count of 1 leaves the struct
                        // untouched.
                        if ( currentDataCount > 1 ) {
                            // 1. Create a fresh, empty instance of the writer struct
                            val cleanAllowances = PropertyAllowances.ForeignProperty.Allowances()

                            // 2. Transfer ONLY the income allowance we want to keep
                            forProp.getAllowances()?.getDataValue("propertyIncomeAllowance")?.let {
                                cleanAllowances.tryAddDataValue("propertyIncomeAllowance", it)
                            }

                            // 3. Overwrite the DataStruct entry in the parent object
                            forProp.getStruct().replaceDataStruct("allowances", cleanAllowances.getStruct())
                        }
                    }
                }
                // The warnings are an empty string when every property resolved.
                Pair(forAllowances, warnings)
            }
        }
    }
}
