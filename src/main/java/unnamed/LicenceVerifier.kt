/*
 * Checks a licence JWT's RS256 signature, issuer and subject against an RSA public key embedded as
 * PEM text, then copies selected claims into LicenceClaims. parsePublicKey parses the PEM once,
 * when the object is initialised, and verifyToken reuses that cached key on every call. Any
 * failure in parsing or verification is logged and returned as null rather than thrown.
 */
package unnamed

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.auth0.jwt.interfaces.DecodedJWT
import uk.co.norviria.common.log.Log
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Verifies licence JWTs using a bundled RSA public key.
 */
object LicenceVerifier {

    private val rsaPublicKeyPem = """
        -----BEGIN PUBLIC KEY-----
        MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAp2LHGGvitky3HsP2zM/P
        1lQqaen7ujClR+vlyksjAwVRrrCmWSTd95ykCuF7iS6YD1kc380/TvCz/Z3DutgU
        nxRX+LOZfbTcRwbXSIYf7YflIM+xeJ5zV1AmV6TyJlUHOYb5v9iQUijchyW93P39
        lmzMlG2xcszRNd0Zt2M8VHabll13xzXEn3S2GtVG+2E/ylgLVRd53OIo9gQJ3e+v
        /QX5vH+RoQW8YEcLU2Y3pI6nDyL35tj1RiuD02NUjOkUExIIUXqhYY+KSdF7hrcL
        zbBNADyHy+Pbvw+lnqXOzXMkgdE/1OezBt7cUacD0J2ypEiNseFpg67tRhOkA1v3
        qQIDAQAB
        -----END PUBLIC KEY-----                    
    """.trimIndent()

    // Parsed once when the object is initialised; null if the PEM could not be parsed.
    @Volatile
    private var publicKey: RSAPublicKey? = parsePublicKey(rsaPublicKeyPem)

    /**
     * Verifies the given JWT token and returns the claims, or null if invalid.
     * @param token the raw JWT string
     * @param androidId the expected subject of the token
     */
    fun verifyToken(token: String, androidId: String): LicenceClaims? {
        // If the key failed to parse at startup, every call returns null here without examining
        // the token.
        val key = publicKey ?: run {
            Log.w("Licence token not verified: no valid public key loaded")
            return null
        }
        return try {
            // The private key is null, so this algorithm can only verify signatures, not sign.
            val algorithm = Algorithm.RSA256(key, null)
            val verifier = JWT.require(algorithm)
                .withIssuer("licence-issuer.example")
                .withSubject(androidId)
                .build()

            // verify throws if the signature, issuer or subject doesn't match, and the library
            // also rejects an expired exp claim.
            val decoded: DecodedJWT = verifier.verify(token)
            // A missing claim falls back to an empty string or zero instead of failing, so a token
            // without "p" yields expiry 0.
            LicenceClaims(
                reference = decoded.getClaim("t").asString() ?: "",
                expiry = decoded.getClaim("p").asLong() ?: 0L,
                issued = decoded.getClaim("f").asLong() ?: 0L,
                description = decoded.getClaim("y").asString() ?: "",
                count = decoded.getClaim("n").asInt() ?: 0,
            )
        } catch (e: Exception) {
            // The catch covers both malformed tokens and failed checks, and callers see null for
            // either.
            Log.w("Licence token verification failed: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    private fun parsePublicKey(pemText: String): RSAPublicKey? {
        return try {
            // The basic Base64 decoder rejects line breaks, so the markers and all whitespace are
            // stripped, including the trailing spaces after the END line.
            val pem = pemText
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace("\\s".toRegex(), "")
            val bytes = Base64.getDecoder().decode(pem)
            val spec = X509EncodedKeySpec(bytes)
            // The cast fails only if the factory returns a non-RSA key.
            KeyFactory.getInstance("RSA").generatePublic(spec) as RSAPublicKey
        } catch (e: Exception) {
            Log.w("Licence public key parse failed: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }
}
