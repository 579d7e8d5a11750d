package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable

/**
 * Model of the ITSA status response
 */
@Serializable
data class IndividualItsaStatus(
    // Response wrapper: { "itsaStatuses": [ { taxYear, itsaStatusDetails: [...] } ] }
	val itsaStatuses: List<ItsaStatusElement>
) {
	/**
	 * Returns the same list as itsaStatuses, not a copy, so an empty response array stays empty.
	 */
	val statusList: List<ItsaStatusElement>
		get() = itsaStatuses

	@Serializable
	data class ItsaStatusElement(
		val taxYear: String,
		val itsaStatusDetails: List<StatusDetail>? = null
	) {
		// Details of this tax year, empty when the response has none
		val detailList: List<StatusDetail>
			get() = itsaStatusDetails ?: emptyList()

		/**
		 * Only the key "taxYear" gives a value; any other key gives null.
		 */
		fun getDataValue(key: String): Any? = if (key == "taxYear") taxYear else null
	}

	@Serializable
	data class StatusDetail(
		val submittedOn: String,
		val status: String,
		val statusReason: String? = null,
		val businessIncome2YearsPrior: Double? = null
	)
}
