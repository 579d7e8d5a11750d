/*
 * Maps each API area to its OAuth scopes, held as one space-separated string, as OAuth scope
 * parameters expect.
 */
package unnamed

enum class OAuthScope (val oauthScopes : String)
{
	AGENT ("read:sent-invitations read:check-relationship write:sent-invitations write:relationships write:cancel-invitations" ),
	ITSA  ("read:self-assessment write:self-assessment read:self-assessment-assist write:self-assessment-assist"),
	VAT   ("read:vat write:vat"),
}
