package app.fragments

import app.userstats.Country

/**
 * Receives the country picked in CountriesFragment.
 */
interface ResultCallback {
    fun onResult(country: Country)
}
