/*
 * Plain mutable pair of an optional label and an enabled flag, false by default.
 */
package app.model

class StateHolder {

    var label: String? = null
    var isEnabled: Boolean = false
}
