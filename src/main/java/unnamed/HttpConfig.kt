package unnamed

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor
import uk.co.norviria.common.log.Log

/**
 * Holds the app's single encryptor: spreadsheet passwords and HMRC tokens are kept encrypted with it
 * in the settings.
 */
class HttpConfig(private val encryptor: StandardPBEStringEncryptor) {
    fun encrypt(text: String): String = encryptor.encrypt(text)

    /** Null for a blank text or one that does not decrypt (e.g. written under another key). */
    fun decrypt(text: String): String? =
        if (text.isBlank()) null
        else runCatching { encryptor.decrypt(text) }.onFailure { Log.w("Failed to decrypt a stored value: $it") }.getOrNull()

    /** The token code's name for [encrypt]. */
    fun encode(text: String): String = encrypt(text)
}
