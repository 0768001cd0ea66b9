/*
 * Declares a single no-argument callback for requesting a refresh.
 */
package dorvevan

interface RefreshListener {
    fun onRefresh()
}
