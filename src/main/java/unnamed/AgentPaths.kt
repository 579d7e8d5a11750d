/*
 * Holds stateless helpers: declaration wording for agent or individual users, checks for three
 * identifier formats, local timestamp formatting, and opening a URL in the system browser. The
 * only stored values are read-only ones set when the object loads, among them the OS name that
 * picks between xdg-open and the AWT Desktop API. Each validator normalises its own input, so
 * callers can pass raw user text.
 */
package unnamed

import java.awt.Desktop
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.abs
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format.DateTimeFormatBuilder
import kotlinx.datetime.format.MonthNames
import kotlinx.datetime.format.Padding
import kotlinx.datetime.format.char
import kotlinx.datetime.toLocalDateTime
import uk.co.norviria.common.log.Log

/**
 * Utilities for declaration texts, identifier validation, timestamp formatting and opening URLs
 */
object AgentPaths {

    /**
     * Appends the pattern to the builder in call order, so moving a step moves that part of the
     * output: zero-padded day, English abbreviated month, year, then zero-padded hour, minute and
     * second, and with includeMillis a dot and exactly three fraction digits.
     */
    private fun configureDateFormat(
        includeMillis: Boolean, time: DateTimeFormatBuilder.WithDateTime,
    ) {
        time.day(padding = Padding.ZERO)
        time.char(value = '-')
        time.monthName(names = MonthNames.ENGLISH_ABBREVIATED)
        time.char(value = '-')
        time.year()

        time.char(value = ' ')
        time.hour(padding = Padding.ZERO)
        time.char(value = ':')
        time.minute(padding = Padding.ZERO)
        time.char(value = ':')
        time.second(padding = Padding.ZERO)

        if (includeMillis) {
            time.char('.')
            time.secondFraction(3)
        }
    }

    private val dateTimeFormatter = java.time.format.DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss")

    fun declarationText(isAgent: Boolean, includeTestNote: Boolean): String {
        val text = if (isAgent) {
            "I confirm that my client has received a copy of all the information being filed " +
                    "and approved the information as being correct and complete to the best of their knowledge and belief. " +
                    "My client understands that they may have to pay financial penalties and face prosecution if they give false information."
        } else {
            "Before you can submit the information displayed here in response to your notice to file from HM Revenue & Customs, you must read and agree to the following statement by clicking the Agree button.\n" +
                    "\n" +
                    "I declare that the information and tax return I have submitted are (taken together) correct and complete to the best of my knowledge. I understand that I may have to pay financial penalties and face prosecution if I give false information."
        }
        // The test-mode wrapper is returned only when AppConfig reports debug off and the caller
        // asked for the note; otherwise the bare declaration comes back.
        if (!AppConfig.isDebugEnabled() && includeTestNote) {
            return "This is ${if (isAgent) "agent" else ""} test mode. Live declaration would say:\n\n '${text}'"
        }
        return text;
    }

    /**
     * isVat selects the formal VAT declaration, otherwise a short readiness sentence; isAgent
     * switches either one to speak of the client.
     */
    fun vatDeclarationText(isAgent: Boolean, includeTestNote: Boolean, isVat: Boolean): String {
        val text: String
        if (isVat) {
            text = if (isAgent) {
                "I confirm that my client has received a copy of the information \n" +
                        "contained in this return and approved the information as being \n" +
                        "correct and complete to the best of their knowledge and belief."
            } else {
                "When you submit this VAT information you are making a legal declaration\n" +
                        "that the information is true and complete.\n" +
                        " \n" +
                        "A FALSE DECLARATION CAN RESULT IN PROSECUTION."
            }
        } else {
            text = if (isAgent) {
                "I have double checked the values and am ready to submit my client's data."
            } else {
                "I have double checked the values and am ready to submit my data."
            }
        }
        if (!AppConfig.isDebugEnabled() && includeTestNote) {
            return "I am ready to submit my test data.\n\n" +
                    "Live mode dialog would say:\n$text"
        }
        return text
    }

    /**
     * Example: "x.RightToBuyInUk" keeps "RightToBuyInUk", splits at each lower-to-upper change
     * into "Right To Buy In Uk", lowercases the listed small words and uppercases "Uk", giving
     * "Right to Buy in UK"; runs of capitals stay joined because a break needs a lowercase letter
     * first.
     */
    fun humanizeName(name: String): String {
        val rawName = name.substringAfterLast('.')
        val spacedName = rawName.replace(Regex("([a-z])([A-Z])"), "$1 $2")

        return spacedName.split(" ").joinToString(" ") { word ->
            when {
                setOf("The", "Of", "Or", "And", "In", "To", "On").contains(word) -> word.lowercase()
                setOf("Uk", "uk").contains(word) -> word.uppercase()
                else -> word
            }
        }.replaceFirstChar { it.uppercaseChar() }
    }

    /**
     * Finds the first Country whose code for CountryCode.b.iso3166_alpha3 equals name ignoring
     * case; an unknown or empty name gives an empty string rather than null.
     */
    fun getCountryName(name: String): String {
        val country = Country.all().find { it.code(CountryCode.b.iso3166_alpha3).equals(name, ignoreCase = true) }
        return country?.let { CountryCodes.displayName(it) } ?: ""
    }

    /**
     * After trimming and uppercasing, one letter, then ARN, then seven digits must remain, so "
     * xarn1234567 " matches.
     */
    fun isValidArn(arn: String): Boolean {
        val pattern = Pattern.compile("^[A-Z]ARN[0-9]{7}$")
        return pattern.matcher(arn.trim().uppercase()).matches()
    }

    fun stripNonAlphanumeric(value: String): String {
        return value.replace("[^A-Za-z0-9]".toRegex(), "")
    }

    fun digitsOnly(value: String): String {
        return value.replace("[^0-9]".toRegex(), "")
    }

    fun isValidNino(nino: String): Boolean {
        // The first letter cannot be D, F, I, Q, U or V, the second also not O; six digits follow
        // and the last letter must be A to D.
        val pattern =
            Pattern.compile("^[A-CEGHJ-PR-TW-Z]{1}[A-CEGHJ-NPR-TW-Z]{1}[0-9]{6}[A-D]{1}\$")
        val normalised = nino.trim().uppercase()
        if (!pattern.matcher(normalised).matches()) return false

        val invalidPrefixes = listOf("BG", "GB", "NK", "KN", "TN", "NT", "ZZ")
        return normalised.substring(0, 2) !in invalidPrefixes
    }

    /**
     * Checks if the provided string has the look of a valid UK vat number
     */
    fun isValidVatNumber(vat: String): Boolean {
        // Spaces go before the uppercase GB prefix is dropped, so "GB 123 4567 82" becomes
        // "123456782"; a lowercase prefix stays and then fails the nine-digit check.
        val normalised = vat.replace(" ", "").removePrefix("GB")

        // Check formatting
        if (!normalised.matches("^[0-9]{9}\$".toRegex())) return false

        // Convert 7-digit vat number portion to a list of Int
        val digits = normalised.substring(0, 7).map { it.toString().toInt() }

        // Get the final two check digits
        val check = normalised.substring(7, 9).toInt()

        // For 1234567 the weighted sum is 8+14+18+20+20+18+14 = 112.
        val weights = listOf(8, 7, 6, 5, 4, 3, 2)
        var sum = 0
        for (i in 0 until 7) {
            sum += digits[i] * weights[i]
        }

        var remainder = sum
        // Subtracting 97 until zero or below leaves -96 to 0, whose absolute value must equal the
        // last two digits: 112 goes to 15 then -82, so 123456782 passes.
        while (remainder > 0) remainder -= 97

        if (abs(remainder) == check) return true

        // Second check uses the weighted sum offset by 55
        var offsetRemainder = sum + 55
        // A second check pair is accepted: 112 + 55 = 167 goes to 70 then -27, so 123456727 also
        // passes.
        while (offsetRemainder > 0) offsetRemainder -= 97
        return abs(offsetRemainder) == check
    }

    @OptIn(ExperimentalTime::class)
    fun formatTimestamp(instant: Instant, includeMillis: Boolean = true): String {
        // Uses the machine's current default zone, so one instant prints differently on machines
        // set to different zones.
        val dateTime = instant.toLocalDateTime(TimeZone.currentSystemDefault())

        return LocalDateTime.Format {
            configureDateFormat(includeMillis, this)
        }.format(dateTime)

    }

    fun openUrlInBrowser(url: String) {
        try {
            if (isUnixLike()) {
                val runtime = Runtime.getRuntime()
                // Any byte on the output of which xdg-open is taken to mean the command exists;
                // empty output means it was not found.
                if (runtime.exec(arrayOf("which", "xdg-open")).inputStream.read() != -1) {
                    runtime.exec(arrayOf("xdg-open", url))
                } else {
                    logWarning("Browse URL", "xdg-open not supported!", true)
                }
            } else {
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().browse(URI(url))
                } else {
                    logWarning("Browse URL", "Desktop command not supported!", true)
                }
            }
        } catch (e: URISyntaxException) {
            // Malformed URLs and launch failures are logged and the method returns normally.
            Log.e("Browse URL casued exception ", e)
        } catch (e: IOException) {
            Log.e("Browse URL casued exception ", e)
        }

    }

    // Holds the current os name
    private val osName = System.getProperty("os.name").lowercase(Locale.getDefault())

    /**
     * Writes one warning line as "title: detail flag"; a null title or detail appears as the word
     * null.
     */
    fun logWarning(title: String?, detail: String?, flag: Boolean   ) =
            Log.w("$title: $detail $flag")

    /**
     * Matches substrings of the lowercased os.name, so names containing linux or aix take the
     * xdg-open branch while macOS and Windows fall to Desktop.
     */
    fun isUnixLike() : Boolean =
        osName.contains("nix") || osName.contains("nux") || osName.contains("aix")
}
