package unnamed

import io.ktor.client.plugins.auth.providers.BearerTokens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.IndividualItsaStatus
import uk.co.norviria.updater.UpdateDetails

class MtdController {
    class AccountStatusMapper {
        suspend operator fun invoke(value: Triple<ActiveAccount?, HmrcAccessScope?, Result<IndividualItsaStatus>?>): InvitationService.AccountState? {
            val (account, agentGrant, itsaResult) = value

            val failureMessage = agentGrant?.failureMessage

            // Statuses are joined across all list entries with ", ", so entries holding ["A", "B"]
            // and ["C"] give "A, B, C". If the result is absent or failed, the grant's failure
            // message is used instead.
            val itsaStatus = itsaResult?.getOrNull()?.statusList?.joinToString { element ->
                element.itsaStatusDetails.orEmpty().joinToString { it.status }
            } ?: failureMessage

            Log.i { "Active account is now ${account?.displayName} with access $agentGrant and itsaStatus $itsaStatus" }

            // A named account is accepted once the grant has failed or the account is complete for
            // that grant.
            if (account != null
                && account.displayName.isNotBlank()
                && (!failureMessage.isNullOrEmpty() || !account.isIncomplete(agentGrant))
            ) {
                // With a NINO, a null status means neither a status nor a grant failure has
                // arrived. Returning null waits for a later triple.
                if (account.nino.isNotBlank()
                    && itsaStatus == null
                ) {
                    // we don't know the status, yet
                    return null
                }

                val clientAccount = account
                if (clientAccount.hasAgent()) {
                    Log.i("Initializing client account ${account.client?.name ?: "none"} for agent ${account.topLevelAccount.name}")
                } else Log.i("Initializing account details for ${account.topLevelAccount.name}")
                val state =
                    InvitationService.AccountState(clientAccount, agentGrant, itsaResult?.getOrNull())

                return state
            } else
                return null
        }
    }

    class TripleCombiner {
        suspend fun createTriple(
            accountRaw: ActiveAccount?,
            accessState: HmrcAccessScope?,
            itsaRaw: Result<IndividualItsaStatus>?
        )
            = Triple(accountRaw, accessState, itsaRaw)
    }

    class RefreshTokensLaunch(
        val mtd: MtdController,
        private val accountId: String
    ) {
        suspend operator fun invoke(cs: CoroutineScope) {
            mtd.checkAuthorityExpiredFor(accountId)
        }
    }

    class BearerTokenRefresher(val mtd: MtdController) {
        suspend fun refreshTokens(refreshToken: String): BearerTokens? {
            return mtd.refreshUserApiTokens(refreshToken)
        }
    }

    class UpdateResultCollector<T>(
        private val collector: FlowCollector<List<UpdateDetails>?>,
        private val controller: MtdController,
    ) : FlowCollector<T> {
        override suspend fun emit(value: T) {
            // Stays null on failure or a null value, so the downstream collector still gets one
            // emission per upstream item.
            var result: List<UpdateDetails>? = null

            (value as Result<List<UpdateDetails>>?)
                ?.onSuccess {
                    result = it
                }
                ?.onFailure {
                    // A failure is reported as a warning on the events sink rather than thrown, so
                    // collection continues.
                    AppMessage.emitWarn(controller.getEventsSink(), "Failure: ${it.message}")
                }

            collector.emit(result)
        }
    }

    class UpdateDetailsMapper(
        private val flow: Flow<Result<List<UpdateDetails>>?>,
        private val controller: MtdController,
    ) : Flow<List<UpdateDetails>?> {
        override suspend fun collect(collector: FlowCollector<List<UpdateDetails>?>) {
            flow.collect(UpdateResultCollector(collector, controller))
        }
    }

    class UpdateDetailsFlow(
        private val flow: Flow<List<UpdateDetails>>,
        private val controller: MtdController,
    ) : Flow<List<UpdateDetails>> {
        override suspend fun collect(collector: FlowCollector<List<UpdateDetails>>) {
            flow.collect(UpdateFilterCollector(collector, controller))
        }
    }
}
