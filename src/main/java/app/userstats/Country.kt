/*
 * Holds one country's name, dial code and country code.
 */
package app.userstats

class Country(val name: String, val dial_code: String, val code: String)
