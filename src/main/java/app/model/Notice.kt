/*
 * Immutable notice with an integer id, title and description, constructible only within its
 * module.
 */
package app.model

class Notice internal constructor(val id: Int, val title: String, val description: String)
