/*
 * Fetches a JSON list of releases from a feed and keeps those newer than the running version.
 * checkForUpdates opens a Ktor client for each call, decodes the body while ignoring unknown keys,
 * and filters the releases through isNewer. Any network, status or decoding failure is returned as
 * a failed Result instead of being thrown.
 */
package uk.co.norviria.updater

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** One release in the update feed. */
@Serializable
data class UpdateDetails(
    val version: String,
    val downloadUrl: String,
    val notes: String = "",
)

/** Reads the update feed at [updateUrl] and keeps the releases of [appName] newer than [baseVersion]. */
class AppUpdater(
    private val appName: String,
    private val baseVersion: String,
    private val updateUrl: String,
) {
    suspend fun checkForUpdates(): Result<List<UpdateDetails>> = runCatching {
        HttpClient { install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) } }.use { http ->
            val response = http.get(updateUrl)
            // A non-success status becomes an exception, so runCatching reports it as a failure.
            if (!response.status.isSuccess()) error("Update check for $appName failed: ${response.status}")
            response.body<List<UpdateDetails>>().filter { isNewer(it.version, baseVersion) }
        }
    }

    companion object {
        /** Compares dotted versions number by number: "1.10.0" is newer than "1.9.2". */
        fun isNewer(version: String, than: String): Boolean {
            // A part that is not a number counts as 0, so "1.x" compares as "1.0".
            val a = version.split('.').map { it.toIntOrNull() ?: 0 }
            val b = than.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(a.size, b.size)) {
                // Missing trailing parts count as 0, so "1.2" and "1.2.0" match at every position
                // and neither is newer.
                val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
                if (d != 0) return d > 0
            }
            // Equal versions are not newer.
            return false
        }
    }
}
