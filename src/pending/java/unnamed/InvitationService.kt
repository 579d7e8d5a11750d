package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcmtd.data.AgentInvitationPayload
import uk.co.norviria.pcmtd.data.AgentSettings
import uk.co.norviria.pcmtd.data.BusinessSummary
import uk.co.norviria.pcmtd.data.ClientSettings
import uk.co.norviria.pcmtd.data.SignupDetail
import uk.co.norviria.pcmtd.data.TestUser

class InvitationService
{
    private class SummarySnapshotFlow(
        private val source: Flow<StatusFlags?>
    ) : Flow<ReturnState?>
    {
        private class SummaryToSnapshotCollector(
            private val collector: FlowCollector<ReturnState?>
        ) : FlowCollector<StatusFlags?>
        {
            override suspend fun emit(value: StatusFlags?)
            {
                // A null status passes through as a null snapshot instead of being dropped.
                collector.emit(value?.let { ReturnState(it.isComplete, it.isValid, it.isMatched) })
            }
        }

        override suspend fun collect(collector: FlowCollector<ReturnState?>)
        {
            source.collect(SummaryToSnapshotCollector(collector))
        }
    }

    private class SummaryResultFlow(
        private val source: Flow<Any>,
        private val service: InvitationService,
        private val summary: BusinessSummary
    ) : Flow<Result<UkPropertyAnnualData>>
    {
        override suspend fun collect(collector: FlowCollector<Result<UkPropertyAnnualData>>)
        {
            source.collect(unnamed.AltMappingCollector(collector, summary))
        }
    }

    private suspend fun sendInvitationsJob(clientSettings: ClientSettings, createTestAccount: Boolean, clientContext: ActiveAccount)
    {
        var newSettings = clientSettings
        // A test account is only created when requested and the settings have no name yet.
        // Otherwise the settings are saved as given.
        if (createTestAccount && newSettings.name.isBlank())  // Create a Test account...
        {
            val clientServices: MutableList<String> = mutableListOf()
            if (newSettings.signupDetailMap.containsKey("MTD-IT"))
            {
                clientServices.add("mtd-income-tax")
            }
            if (newSettings.signupDetailMap.containsKey("MTD-VAT"))
            {
                clientServices.add("mtd-vat")
            }
            // If test user creation fails, the method returns before saving, so neither the
            // repository nor the live data changes.
            val createdClient = mtdController().createTestUser(clientServices.toList())
            if (createdClient == null)
            {
                Log.w("sendClientInvitations: Failed to create new test account!")
                return
            }
            else
            {
                val testUser = if (createdClient.testUserJson.isNotBlank())
                {
                    Json.decodeFromString<TestUser>(createdClient.testUserJson)
                }
                else
                {
                    null
                }
                val newSignupDetailMap = newSettings.signupDetailMap.toMutableMap()

                val mtdItSignup = newSettings.getMtdItSignupDetail()
                if (mtdItSignup != null)
                {
                    // The MTD-IT known fact is the test user's postcode; if the test user JSON was
                    // blank or has no address, it becomes an empty string.
                    val licenceReference = testUser?.individualDetails?.address?.postcode ?: ""
                    val signupStatus = SignupDetail.SignupStatus.UNKNOWN
                    newSignupDetailMap["MTD-IT"] = mtdItSignup.copy(
                        signupStatus = signupStatus,
                        knownFact = licenceReference,
                        clientType = "personal",
                        clientIdType = "ni"
                    )
                }

                val mtdVatSignup = newSettings.getMtdVatSignupDetail()
                if (mtdVatSignup != null)
                {
                    val licenceReference = testUser?.vatRegistrationDate ?: ""
                    // A blank nino means the test user was created without one, so the VAT signup
                    // is treated as a business client rather than a personal one.
                    val vatClientType = if (createdClient.nino.isBlank())
                    {
                        "business"
                    }
                    else
                    {
                        "personal"
                    }
                    val signupStatus = SignupDetail.SignupStatus.UNKNOWN
                    newSignupDetailMap["MTD-VAT"] = mtdVatSignup.copy(
                        signupStatus = signupStatus,
                        knownFact = licenceReference,
                        clientType = vatClientType,
                        clientIdType = "vrn"
                    )
                }
                newSettings = newSettings.copy(
                    _name = createdClient.name,
                    _nino = createdClient.nino,
                    _vrn = createdClient.vrn,
                    _testUserJson = createdClient.testUserJson,
                    _signupDetailMap = newSignupDetailMap
                )
            }
        }

        clientRepository().saveSettings(clientSettings = newSettings, clientContext = clientContext)
        settingsLiveData().value = newSettings
    }

    private suspend fun deauthoriseClientJob(
        serviceName: String, signupDetail: SignupDetail, knownFact: String,
        agentSettings: AgentSettings, clientSettings: ClientSettings, clientContext: ActiveAccount)
    {
        // The clientId sent is the knownFact argument, while the payload's knownFact comes from
        // the stored signup detail. A blank agentType is sent as null rather than as an empty
        // string.
        val payload = AgentInvitationPayload(
            source = listOf(serviceName),
            clientType = signupDetail.clientType,
            clientIdType = signupDetail.clientIdType,
            clientId = knownFact,
            knownFact = signupDetail.knownFact,
            agentType = signupDetail.agentType.ifBlank { null }
        )

        val result = taxApiClient().deauthoriseClient(
            agentSettings,
            payload
        )

        result.onSuccess {
            Log.i("Agent is De-Authorising ${clientSettings.name} for service $serviceName")
            val newSignupDetail = signupDetail.copy(
                signupStatus = SignupDetail.SignupStatus.DEAUTHORISED,
                invitationId = "",
            )

            val newClientSettings = clientSettings.copy(
                _signupDetailMap = clientSettings.signupDetailMap + (serviceName to newSignupDetail)
            )

            // The deauthorised settings are saved under the top-level account, not under
            // clientContext itself.
            clientRepository().saveSettings(
                clientContext = clientContext.topLevelAccount,
                clientSettings = newClientSettings
            )
        }

        // On failure the error is only logged, and the stored signup status stays as it was.
        result.onFailure { error ->
            logError("Failed to deauthorise client ${clientSettings.name} for service $serviceName : $error")
        }
    }

    private fun summaryPairCombiner(
        summaryPair: Pair<BusinessSummary, AdjustableSummary>?,
        clientContext: ActiveAccount?): Pair<Pair<BusinessSummary, AdjustableSummary>, Pair<String, String>>?
    {
        // The result is null if either input is null, so callers get a value only once both are
        // available.
        return if (summaryPair == null || clientContext == null)
            null
        else
            Pair(summaryPair, Pair(clientContext.nino, clientContext.taxYear))
    }
}
