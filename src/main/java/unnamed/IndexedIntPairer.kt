/*
 * Pairs a count with an indexed account's index and discards the account itself.
 */
package unnamed

data object IndexedIntPairer : suspend (Int, IndexedValue<ActiveAccount>) -> Pair<Int, Int> {
    override suspend fun invoke(count: Int, indexedAccount: IndexedValue<ActiveAccount>): Pair<Int, Int> =
        count to indexedAccount.index
}
