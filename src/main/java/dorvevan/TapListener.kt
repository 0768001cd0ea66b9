/*
 * Declares one no-argument callback, onTap, for reporting a tap.
 */
package dorvevan

interface TapListener {
    fun onTap()
}
