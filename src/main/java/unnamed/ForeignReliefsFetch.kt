/*
 * Runs foreign reliefs validation on a repository; with no repository the call returns null.
 */
package unnamed

internal class ForeignReliefsFetch : suspend (DataRepository?) -> kotlin.Result<ForeignReliefs>? {
    override suspend fun invoke(receiver: DataRepository?) =
        receiver?.let { ForeignReliefsResult.validateForeignReliefs(it) }
}
