package unnamed

/** A piece of suspending work handed to the model to run, such as a refresh signal. */
interface SuspendJob {
    suspend fun runSuspended()
}
