package unnamed

import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.io.path.createParentDirectories
import kotlin.io.path.nameWithoutExtension

import kotlinx.serialization.KSerializer
import kotlinx.serialization.cbor.Cbor

import uk.co.norviria.common.log.Log

/**
 * Reads and writes values as AES-GCM-encrypted CBOR.
 *
 * File layout:
 * - 12 bytes: random IV
 * - remaining: ciphertext + 16-byte GCM authentication tag (appended by [Cipher])
 *
 * The file is first written to a `.new` sibling and then handed, together with a
 * `.bak` sibling path, to [swapFiles].
 */
object EncryptedCborStore
{
	// Unknown keys are skipped, so files holding extra fields still decode.
	private val cbor = Cbor {
		ignoreUnknownKeys = true
	}

	private val random = SecureRandom ()

	/**
	 * Serialises [value] to CBOR, encrypts with AES-GCM using [key], and
	 * writes the result to [path]. The IV (12 bytes) is prepended.
	 */
	fun <T> write(path: Path, value: T, serializer: KSerializer<T>, key: ByteArray)
	{
		// A fresh random IV on every write; reusing an IV with the same key breaks GCM.
		val iv = ByteArray (12).also { random.nextBytes (it) }
		val cipher = Cipher.getInstance ("AES/GCM/NoPadding")
		// A 128-bit tag makes doFinal append 16 bytes, so a 100-byte CBOR payload gives a 128-byte
		// file.
		cipher.init (Cipher.ENCRYPT_MODE, SecretKeySpec (key, "AES"), GCMParameterSpec (128, iv))
		val ciphertext = cipher.doFinal (cbor.encodeToByteArray (serializer, value))
		val toWrite = iv + ciphertext

		val name = path.nameWithoutExtension
		// The siblings share the base name: data.cbor gives data.new and data.bak.
		val newPath = path.parent.resolve ("$name.new")
		val bakPath = path.parent.resolve ("$name.bak")
		newPath.createParentDirectories ()
		Files.write (newPath, toWrite)
		swapFiles (newPath, path, bakPath)
	}

	/**
	 * Reads the file at [path], extracts the 12-byte IV prefix, decrypts with
	 * AES-GCM using [key], and deserialises the CBOR bytes into [T].
	 * Returns `null` if the file doesn't exist, or logs an error and returns `null`
	 * if the file is too short, corrupt or the key is wrong (GCM MAC failure).
	 */
	fun <T> read(path: Path, serializer: KSerializer<T>, key: ByteArray): T?
	{
		if (!Files.exists (path))
			return null

		return runCatching {
			val bytes = Files.readAllBytes (path)
			// Files too short for the 16-byte tag pass this check but fail in doFinal, which is
			// also caught below.
			check (bytes.size >= 13) { "File too short to contain IV + ciphertext" }
			val iv         = bytes.sliceArray (0..11)
			val ciphertext = bytes.sliceArray (12 until bytes.size)
			val cipher = Cipher.getInstance ("AES/GCM/NoPadding")
			cipher.init (Cipher.DECRYPT_MODE, SecretKeySpec (key, "AES"), GCMParameterSpec (128, iv))
			// Throws if the key is wrong or the bytes were altered, because the tag check fails.
			val plaintext = cipher.doFinal (ciphertext)
			cbor.decodeFromByteArray (serializer, plaintext)
		}.onFailure {
			Log.e { "EncryptedCborStore: failed to decrypt $path: $it" }
		}.getOrNull ()
	}
}
