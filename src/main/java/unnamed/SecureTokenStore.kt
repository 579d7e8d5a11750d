/*
 * Keeps per-account passwords in the OS keyring, which is opened lazily on first use. Every
 * operation degrades quietly when the keyring is unavailable or a call throws: reads give null,
 * saves give false and deletes do nothing.
 */
package unnamed

import com.github.javakeyring.Keyring

import uk.co.norviria.common.log.Log

/**
 * Stores passwords in the OS keyring
 */
object SecureTokenStore {
    /**
     * The keyring is created on the first read, save or delete. A failed creation is cached as
     * null and never retried.
     */
    private val keyring: Keyring? by lazy { tryInit() }
    private fun tryInit() = try {
        Keyring.create()
    } catch (e: Exception) {
        Log.w { "Failed opening the OS keyring: $e" }
        null
    } catch (e: LinkageError) {
        Log.w { "Failed opening the OS keyring: $e" }
        null
    }?.also { Log.i { "Using OS keyring ${it.keyringStorageType}" } }

    fun readPassword(account: String) =
        keyring?.let {
            try {
                it.getPassword("100PcMTD", account)
            } catch (e: Exception) {
                null
            } catch (e: LinkageError) {
                null
            }
        }

    /**
     * Returns false both when there is no keyring and when the write throws.
     */
    fun savePassword(account: String, password: String) = keyring?.let {
        try {
            it.setPassword("100PcMTD", account, password)
            true
        } catch (e: Exception) {
            Log.w { "Failed saving $account to the OS keyring: $e" }
            false
        } catch (e: LinkageError) {
            Log.w { "Failed saving $account to the OS keyring: $e" }
            false
        }
    } ?: false

    fun deletePassword(account: String) = keyring?.let {
        try {
            it.deletePassword("100PcMTD", account)
        } catch (e: Exception) {
            null
        } catch (e: LinkageError) {
            null
        }
    } ?: Unit
}
