package unnamed

import java.util.Locale

/** An ISO 3166 country, as listed by java.util.Locale. */
class Country private constructor(private val alpha2: String) {
    fun code(kind: CountryCode): String = when (kind) {
        CountryCode.ALPHA2 -> alpha2
        CountryCode.ALPHA3 -> Locale.of("", alpha2).getISO3Country()
    }

    companion object {
        private val countries by lazy { Locale.getISOCountries().map(::Country) }

        fun all(): List<Country> = countries
    }
}

/** Which ISO 3166 code of a country to read. */
enum class CountryCode {
    ALPHA2,
    ALPHA3;

    /** The code kinds under their ISO 3166 names. */
    object b {
        val iso3166_alpha3 = ALPHA3
    }
}

object CountryCodes {
    /** The country's English name, e.g. "France" for FRA. */
    fun displayName(country: Country): String =
        Locale.of("", country.code(CountryCode.ALPHA2)).getDisplayCountry(Locale.ENGLISH)
}
