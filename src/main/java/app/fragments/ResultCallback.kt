package app.fragments

import app.userstats.Country

/**
 * Callers may pass a null country; implementations must handle it.
 */
interface ResultCallback {
    fun onResult(country: Country?)
}
