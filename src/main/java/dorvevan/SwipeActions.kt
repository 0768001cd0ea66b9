/*
 * Declares two no-argument callbacks, one for deleting and one for leaving.
 */
package dorvevan

interface SwipeActions {
    fun onDelete()
    fun onLeave()
}
