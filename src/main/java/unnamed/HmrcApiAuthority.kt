package unnamed

/**
 * Tests the authority the account's tokens carry: one cheap read per scope that the account needs
 * (CorrelationIdPlugin.scopesFor). A scope whose read cannot be made (no NINO, VRN or ARN) counts as
 * not working; when none can be made, failureMessage says why.
 */
suspend fun HmrcApi.testAuthority(account: ActiveAccount): HmrcAccessScope {
    val scopes = CorrelationIdPlugin.scopesFor(account)
    val arn = account.agent?.asn.orEmpty()
    val reads = buildMap<OAuthScope, Pair<String, String>> {
        if (OAuthScope.AGENT in scopes && arn.isNotBlank()) put(OAuthScope.AGENT, "agents/$arn/invitations" to "1.0")
        if (OAuthScope.ITSA in scopes && account.nino.isNotBlank() && account.taxYear.isNotBlank())
            put(OAuthScope.ITSA, "individuals/person/itsa-status/${account.nino}/${account.taxYear}" to "2.0")
        if (OAuthScope.VAT in scopes && account.vrn.isNotBlank()) put(OAuthScope.VAT, "organisations/vat/${account.vrn}/obligations?status=O" to "1.0")
    }
    if (reads.isEmpty()) {
        return HmrcAccessScope(failureMessage = "Nothing to test HMRC authority with: the account has no NINO and tax year, VRN or agent reference")
    }
    val works = reads.mapValues { (_, read) -> canRead(read.first, read.second) }
    return HmrcAccessScope(
        agentAccess = works[OAuthScope.AGENT] == true,
        itsaAccess = works[OAuthScope.ITSA] == true,
        vatAccess = works[OAuthScope.VAT] == true,
    )
}
