package unnamed

import kotlinx.coroutines.launch
import uk.co.norviria.pcmtd.data.ForeignPropertyDetail

// The business tabs' end-of-year actions of the model (issue 13).

/** Adds or amends [detail] among [businessId]'s foreign properties for [taxYear], then re-reads the businesses until HMRC shows it. */
fun InvitationService.saveForeignPropertyDetail(nino: String, businessId: String, taxYear: String, detail: ForeignPropertyDetail) {
    scope.launch {
        submitFlow.emit(SubmissionProgress.HmrcWait(testMode()))
        taxApiClient.saveForeignPropertyDetail(nino, businessId, taxYear, detail).fold(
            onSuccess = { id ->
                submitFlow.emit(SubmissionProgress.Success(id, testMode()))
                logInfo("Saved foreign property '${detail.propertyName}' for $taxYear with ID : $id")
                runTask("foreign property details", { refreshNiState() }) {
                    niReturnsState.value?.foreignPropertyDetails?.any {
                        it.propertyName == detail.propertyName && it.countryCode == detail.countryCode && it.endDate == detail.endDate
                    } == true
                }
            },
            onFailure = {
                submitFlow.emit(SubmissionProgress.Failure(it, testMode()))
                logError("Failed saving foreign property '${detail.propertyName}' for $taxYear with error : ${it.message}")
            },
        )
    }
}
