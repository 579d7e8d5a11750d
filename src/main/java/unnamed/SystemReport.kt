/*
 * Gathers host details through OSHI and AWT once, at construction, and turns them into URL-encoded
 * strings. The init block has to stay above the property initializers because they read hardware,
 * operatingSystem and networkInterfaces, and Kotlin runs init blocks and initializers in
 * declaration order. Callers then read the precomputed fields or call the join and get methods,
 * each of which returns one string joined with ampersands or commas.
 */
package unnamed

import java.awt.GraphicsEnvironment
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.URLEncoder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import oshi.SystemInfo
import oshi.hardware.HardwareAbstractionLayer
import oshi.hardware.NetworkIF
import oshi.software.os.OperatingSystem
import uk.co.norviria.common.log.Log

class SystemReport {
    private val hardware: HardwareAbstractionLayer
    private val operatingSystem: OperatingSystem
    private val networkInterfaces: List<NetworkIF>
    var label = ""

    /**
     * Queries the platform a single time; every later property reuses these three handles rather
     * than building another SystemInfo.
     */
    init {
        Log.i("Reading System info...")
        val systemInfo = SystemInfo()
        hardware = systemInfo.hardware
        operatingSystem = systemInfo.operatingSystem
        networkInterfaces = hardware.networkIFs
    }

    val osFamily = operatingSystem.family.toString()
    val osVersion = operatingSystem.versionInfo.toString()
    private val deviceManufacturer = hardware.computerSystem.manufacturer.toString()
    private val deviceModel = hardware.computerSystem.model.toString()
    val hardwareUuid = hardware.computerSystem.hardwareUUID

    /**
     * Each value is encoded here and then again inside toQueryString, so a space in osVersion
     * becomes "+" and then "%2B" in the result.
     */
    val systemQuery = mapOf(
        "os-family" to URLEncoder.encode(osFamily, utf8Charset),
        "os-version" to URLEncoder.encode(osVersion, utf8Charset),
        "device-manufacturer" to URLEncoder.encode(deviceManufacturer, utf8Charset),
        "device-model" to URLEncoder.encode(deviceModel, utf8Charset)
    ).toQueryString()

    private val macAddresses = networkInterfaces.filterNotNull().map { it.macaddr }

    /**
     * Keeps only site-local IPv4 addresses and IPv6 addresses that are site-local but not
     * link-local, with the IPv6 ones shortened by compressIpv6.
     */
    private val ipAddresses = buildList {
        networkInterfaces.forEach { networkIf ->
            networkIf.iPv4addr.filterNotNull().forEach {
                try {
                    val address = Inet4Address.getByName(it)
                    if (address.isSiteLocalAddress || address.hostAddress.startsWith("192.168.")) {
                        add(address.hostAddress)
                    }
                } catch (except: Exception) {
                    // A string that fails to parse is logged and skipped, and the remaining
                    // addresses and interfaces are still processed.
                    Log.e("Failed to encode IPv4 address: $it", except)
                }
            }
            networkIf.iPv6addr.filterNotNull().forEach {
                try {
                    val address = Inet6Address.getByName(it)
                    if (address.isSiteLocalAddress && !address.isLinkLocalAddress) {
                        add(compressIpv6(address.hostAddress))
                    }
                } catch (except: Exception) {
                    Log.e("Failed to encode IPv6 address: $it", except)
                }
            }
        }

        // The loopback fallback means joinIpAddresses never returns an empty string.
        if (isEmpty()) {
            add("127.0.0.1")
        }
    }

    private val displays: List<String> = buildList {
        val graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment()
        // On a headless JVM the list stays empty, so joinDisplays returns "".
        if (!graphicsEnvironment.isHeadlessInstance) {
            graphicsEnvironment.screenDevices.forEach { device ->
                val graphicsConfig = device.defaultConfiguration
                val bounds = graphicsConfig.bounds
                val width = bounds.width
                val height = bounds.height
                val transform = graphicsConfig.defaultTransform
                // Averages the two axis scales, so scales of 1.25 and 1.5 give 1.375, and 2.0 on
                // both axes gives 2.0.
                val scalingFactor = (transform.scaleX + transform.scaleY) / 2.0
                val colDepth = graphicsConfig.colorModel.pixelSize
                // Each screen becomes one ampersand-joined entry. joinDisplays then separates the
                // screens with commas and leaves these "&" and "=" characters unencoded.
                add(
                    "width=$width&" +
                            "height=$height&" +
                            "scaling-factor=$scalingFactor&" +
                            "colour-depth=$colDepth"
                )
            }
        }
    }

    /**
     * appendInstant(3) prints the instant in UTC with exactly three fractional-second digits and a
     * trailing Z.
     */
    fun currentTimestamp(): String = timestampFormatter.format(java.time.Instant.now())
    fun joinIpAddresses(): String = ipAddresses.joinToString(",") { URLEncoder.encode(it, utf8Charset) }
    /**
     * Length 17 keeps only the six-octet "xx:xx:xx:xx:xx:xx" form. toSet drops a MAC shared by
     * several interfaces while keeping first-seen order.
     */
    fun joinMacAddresses(): String =
        macAddresses
            .filter { it.length == 17 }
            .toSet()
            .joinToString(",") { URLEncoder.encode(it, utf8Charset) }
    fun joinDisplays(): String = displays.joinToString(",")
    /**
     * If the user.name property is absent, the result is just "os=".
     */
    fun getUserParam(): String = "os=${URLEncoder.encode(System.getProperty("user.name", ""), utf8Charset)}"
    fun getEncodedClientId(): String = URLEncoder.encode("100PcMTD", utf8Charset)
    fun buildKeyedQuery(): String = mapOf("100PcMTD" to Current.clientId()).toQueryString()

    /**
     * Encodes both the key and the value and puts "&" only between entries, so an empty map yields
     * "".
     */
    private fun Map<String, String>.toQueryString(): String {
        val queryBuilder = StringBuilder()
        entries.forEach { (key, value) ->
            if (queryBuilder.isNotEmpty()) {
                queryBuilder.append("&")
            }
            queryBuilder.append(
                "${URLEncoder.encode(key, utf8Charset)}=${
                    URLEncoder.encode(
                        value,
                        utf8Charset
                    )
                }"
            )
        }
        return queryBuilder.toString()
    }

    /**
     * Drops any "%zone" suffix, then rewrites each group as hex without leading zeros, for example
     * "fec0:0:0:0:0:0:0:1" to "fec0::1".
     */
    fun compressIpv6(ipv6: String): String {
        val base = ipv6.split("%")[0]
        val segments = base.split(":")
        // Input that already contains "::" splits into fewer than eight groups and is returned
        // with only the zone removed.
        if (segments.size != 8) return base  // Not a full eight-group address

        // Trim leading zeros
        val trimmed = segments.map { it.toInt(16).toString(16) }

        // Replace longest group of consecutive zeros with ::
        var maxZeroStart = -1
        var maxZeroLen = 0
        var currentZeroStart = -1
        var currentZeroLen = 0

        for (i in trimmed.indices) {
            if (trimmed[i] == "0") {
                if (currentZeroLen == 0) currentZeroStart = i
                currentZeroLen++
                if (currentZeroLen > maxZeroLen) {
                    maxZeroLen = currentZeroLen
                    maxZeroStart = currentZeroStart
                }
            } else {
                currentZeroLen = 0
            }
        }

        // A lone zero group is left as "0". A run starting at group 0 gives an empty "before", so
        // eight groups ending in 1 give "::1".
        return if (maxZeroLen > 1) {
            val before = trimmed.subList(0, maxZeroStart).joinToString(":")
            val after = trimmed.subList(maxZeroStart + maxZeroLen, trimmed.size).joinToString(":")
            "$before::$after"
        } else {
            trimmed.joinToString(":")
        }
    }

    companion object {
        private val utf8Charset: Charset = StandardCharsets.UTF_8
        private val timestampFormatter: DateTimeFormatter = DateTimeFormatterBuilder()
            .parseCaseInsensitive()
            .appendInstant(3)
            .toFormatter()
    }
}
