package unnamed

import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import uk.co.norviria.pcmtd.data.ClientSettings

class InvitationService {

    class UnitEmitter(
        private val collector: FlowCollector<Unit>
    ) {
        suspend fun runSuspend() {
            collector.emit(Unit)
        }
    }

    class UkPropertyAdjustmentSync(
        private val nino: String,
        private val owner: InvitationService,
        private val label: String,
        private val businessId: String,
        private val data: UkPropertyAnnualData,
        private val taxYear: String,
        private val extra: String,
    ) {
        suspend fun runSuspend(scope: CoroutineScope) {
            if (nino.isEmpty()) {
                owner.log("$label: NI number is blank")
                return
            }
            if (businessId.isEmpty()) {
                owner.log("$label: No valid business id")
                return
            }

            // The wait status is emitted only after both ids pass; an empty NI number or business
            // id is just logged and no status is emitted.
            owner.submitFlow.emit(SubmitStatus.HmrcWait(owner.testModeFlag()))

            // Without annual data the plain fetch path is used and handleResult gets a null
            // reference, which it reports as a deletion.
            if (!data.hasData()) {
                val result = owner.taxApiClient.fetchPropertyAnnual(nino, businessId, taxYear, oAuthData = extra)

                handleResult(result, null)
            } else {
                val result = owner.taxApiClient.fetchUkPropertyAnnual(nino, businessId, taxYear, data, oAuthData = extra)

                handleResult(result, data)
            }
        }

        // A null reference means the adjustments were deleted rather than submitted.
        private suspend fun handleResult(
            result: Result<String>,
            reference: UkPropertyAnnualData?,
        ) {
            result.exceptionOrNull()?.let {
                owner.submitFlow.emit(
                    SubmitStatus.Failure(it, owner.testModeFlag())
                )
                if (reference != null) {
                    owner.log("Failed submitting UK Property Adjustments and Allowances for $taxYear with error : ${it.message}")
                } else {
                    owner.log("Failed deleting UK Property Adjustments and Allowances for $taxYear with error : ${it.message}")
                }
                return
            }

            // Cannot throw here, because a failed result returned above.
            val id = result.getOrThrow()

            owner.submitFlow.emit(
                SubmitStatus.Success(id, owner.testModeFlag())
            )

            if (reference != null) {
                owner.logInfo("Success submitting Uk Property Adjustments and Allowances for $taxYear with ID : $id")

                owner.updateAndRefresh(
                    description = "updated UKP AAA details",
                    refresh = { owner.refreshAdjustmentState() },
                    isDone = { isSameAdjustment(owner, reference) },
                )
            } else {
                owner.logInfo("Deleted UK Property Adjustments and Allowances for $taxYear with ID : $id")

                owner.updateAndRefresh(
                    description = "updated UKP AAA details",
                    refresh = { owner.refreshAdjustmentState() },
                    isDone = { hasNoAdjustment(owner) },
                )
            }
        }

        companion object {
            /**
             * Stays false while the adjustment state is missing or holds a failure, so the refresh
             * is not treated as done until the new period appears.
             */
            private fun isSameAdjustment(owner: InvitationService, data: UkPropertyAnnualData): Boolean {
                val current = owner.adjustmentState.value
                    ?.second
                    ?.getOrNull()
                    ?: return false

                return current.matchesPeriod(data)
            }

            private fun hasNoAdjustment(owner: InvitationService): Boolean {
                val current = owner.adjustmentState.value
                    ?.second
                    ?.getOrNull()
                // A missing or failed state counts as having no adjustment.
                return current?.hasData() != true
            }
        }
    }

    class SelectedClientFilter(
        private val settings: ClientSettings,
        private val candidates: List<ClientSettings>?
    ) {
        fun filterSelected(): ClientSettings? {
            // A null candidate list gives null, as does a list without an equal entry.
            return if(candidates != null && candidates.contains(settings))
                settings
            else
                null
        }
    }

    class ClientStateRefresher(
        private val delayMillis: Long,
        private val clients: List<ClientSettings>,
        private val owner: InvitationService,
        private val account: ActiveAccount,
    ) {
        suspend fun runSuspend(scope: CoroutineScope) {
            try {
                delay(delayMillis.milliseconds)

                clients.forEach { client ->
                    var updatedClient: ClientSettings? = null

                    val itSignup = SignupDetailLookup.getMtdItSignupDetail(client)
                    // A missing signup detail counts as no authority, so that client's NI state is
                    // not fetched.
                    if (itSignup?.hasAuthority == true) {
                        val result = owner.fetchNiState(client.keyData)

                        result.onSuccess {
                            updatedClient = client.copy(niReturnsState = it)
                        }.onFailure {
                            owner.logWarning("Failed to refresh client NI state for ${client.nino} : $it")
                        }
                    }

                    val vatSignup = SignupDetailLookup.getMtdVatSignupDetail(client)
                    if (vatSignup?.hasAuthority == true) {
                        val result = owner.fetchVatState(client.keyData)

                        result.onSuccess {
                            // Builds on the NI update when there is one, so a client whose NI and
                            // VAT both refresh ends up with both changes in one record.
                            updatedClient = (updatedClient ?: client).copy(vatSignup = it)
                            owner.settingsWriter.write(updatedClient, account)
                        }.onFailure {
                            owner.logWarning("Failed to refresh client VAT state for ${client.vrn} : $it")
                        }
                    }

                    updatedClient?.let { owner.settingsWriter.write(it, account) }
                    // Each processed client is dropped from the head of clientsFlow, so its length
                    // counts the clients still waiting; a failed fetch is only logged and the
                    // client is still dropped.
                    owner.clientsFlow.update { it.drop(1) }
                }
            } finally {
                // Runs even on cancellation or an exception, so clientsFlow never keeps a stale
                // partial list.
                owner.clientsFlow.value = emptyList()
            }
        }
    }
}
