/*
 * Pairs the active account's nino with name; the nino is null if holder or account is missing.
 */
package unnamed

class NamePairLambda {
    suspend inline fun invokeWith(holder: InvitationService.AccountState?, name: String, unit: Unit): Pair<String?, String> = Pair(holder?.activeAccount?.nino, name)
}
