/*
 * Declares a callback receiving two strings, either or both of which may be null.
 */
package dorvevan

interface StringPairListener {
    fun onPairSelected(first: String?, second: String?)
}
