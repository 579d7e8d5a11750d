package unnamed

import io.ktor.http.HttpMethod

// Losses and claims of one business and tax year: the form holds one claim per kind, HMRC's Individual Losses API
// keeps Loss Claims by id, so a sync creates, changes the type of, or deletes claims until HMRC's match the form.

/** HMRC's typeOfClaim of each claim the form holds, in the form's order: carry-sideways, carry-forward. */
fun LossesAndClaimsData.claimTypes(): List<String> {
    val claims = dataStruct.getDataStructOrNull("claims") ?: return emptyList()
    return listOfNotNull(
        "carry-sideways".takeIf { claims.getDataStructOrNull("carrySideways")?.hasData() == true },
        "carry-forward".takeIf { claims.getDataStructOrNull("carryForward")?.hasData() == true },
    )
}

/** One Individual Losses call of a sync. */
sealed interface LossClaimCall {
    data class Create(val typeOfClaim: String) : LossClaimCall
    data class AmendType(val claimId: String, val typeOfClaim: String) : LossClaimCall
    data class Delete(val claimId: String) : LossClaimCall
}

/**
 * The calls that turn HMRC's claims [existing] (claim id to typeOfClaim) into one claim of each [wanted] type:
 * a claim of a type no longer wanted takes a missing type (amend type) or is deleted; types still missing are created.
 */
fun lossClaimCalls(existing: List<Pair<String, String>>, wanted: List<String>): List<LossClaimCall> {
    val missing = wanted.filter { type -> existing.none { it.second == type } }.toMutableList()
    val changed = existing.filter { it.second !in wanted }.map { (id, _) ->
        missing.removeFirstOrNull()?.let { LossClaimCall.AmendType(id, it) } ?: LossClaimCall.Delete(id)
    }
    return changed + missing.map { LossClaimCall.Create(it) }
}

// Individual Losses 7.0 keeps the form itself, the losses and claims of one business for one tax year: the Losses and Claims dialog
// sends and shows it through these.
private fun lossesAndClaims(nino: String, businessId: String, taxYear: String) = "individuals/losses/$nino/businesses/$businessId/loss-claims/$taxYear"

/** Retrieve Losses and Claims of [businessId] for [taxYear]. */
suspend fun HmrcApi.fetchLossesAndClaims(nino: String, businessId: String, taxYear: String): Result<LossesAndClaimsData> =
    call(false, HttpMethod.Get, lossesAndClaims(nino, businessId, taxYear), "7.0")
        .map { LossesAndClaimsData(DataStructSerializer.parseStruct(it.bodyText, "LossesAndClaims")) }

/** Create or Amend Losses and Claims of [businessId] for [taxYear]; gives HMRC's correlation id. */
suspend fun HmrcApi.submitLossesAndClaims(nino: String, businessId: String, taxYear: String, data: LossesAndClaimsData): Result<String> =
    call(false, HttpMethod.Put, lossesAndClaims(nino, businessId, taxYear), "7.0", body = json.encodeToString(DataStructSerializer, data.dataStruct))
        .map { it.correlationId }

/** Delete Losses and Claims of [businessId] for [taxYear]; gives HMRC's correlation id. */
suspend fun HmrcApi.deleteLossesAndClaims(nino: String, businessId: String, taxYear: String): Result<String> =
    call(false, HttpMethod.Delete, lossesAndClaims(nino, businessId, taxYear), "7.0").map { it.correlationId }
