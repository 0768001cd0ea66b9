/*
 * Reads a country list from the country_list.json asset and turns its entries into Country
 * objects. loadCountries and findCountryByCode each read and parse the whole file on every call.
 * The search compares codes without regard to case and stops at the first match. toFlagEmoji works
 * on the code string alone.
 */
package app.userstats

import android.content.Context
import org.json.JSONArray
import java.nio.charset.Charset

object CountryHelper {
private fun readAssetText(context: Context, fileName: String): String
{

    val inputStream = context.assets.open(fileName)

    val bytes = ByteArray(inputStream.available())

    inputStream.read(bytes)

    inputStream.close()

    return String(bytes, Charset.forName("UTF-8"))
}

fun loadCountries(context: Context): MutableList<Country>
{

    val container = mutableListOf<Country>()

    val jsonString = readAssetText(context, "country_list.json")

    val countriesJsonArray = JSONArray(jsonString)

    for (i in 0 until countriesJsonArray.length())
    {

        val countryJson = countriesJsonArray.optJSONObject(i)

        // optString returns an empty string for a missing key, so an entry that lacks a field
        // still becomes a Country.
        val name = countryJson.optString("name")

        val dialCode = countryJson.optString("dial_code")

        val code = countryJson.optString("code")

        val country = Country(name, dialCode, code)

        container.add(country)
    }

    return container
}

fun findCountryByCode(context: Context, countryCode: String): Country?
{

    val jsonString = readAssetText(context, "country_list.json")

    val countriesJsonArray = JSONArray(jsonString)

    for (i in 0 until countriesJsonArray.length())
    {

        val countryJson = countriesJsonArray.optJSONObject(i)

        val currentCountryCode = countryJson.optString("code")

        if (currentCountryCode.toLowerCase() == countryCode.toLowerCase())
        {

            val name = countryJson.optString("name")

            val dialCode = countryJson.optString("dial_code")

            // The code is returned as stored in the file, not in the casing the caller used.
            return Country(name, dialCode, currentCountryCode)
        }
    }

    return null
}

// Maps a two-letter country code to its pair of regional indicator symbols, which render as a flag emoji.
fun toFlagEmoji(countryCode: String): String
{
    // For "US": 'U' is 0x55, and 0x55 - 0x41 = 0x14, which plus 0x1F1E6 gives 0x1F1FA. The offset
    // only works for uppercase A to Z.
    val firstChar = Character.codePointAt(countryCode, 0) - 0x41 + 0x1F1E6

    val secondChar = Character.codePointAt(countryCode, 1) - 0x41 + 0x1F1E6

    return String(Character.toChars(firstChar) + Character.toChars(secondChar))
}
}
