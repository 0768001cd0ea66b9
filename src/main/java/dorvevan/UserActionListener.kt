/*
 * Declares one no-argument callback that UserItemView fires when its row is clicked.
 */
package dorvevan

interface UserActionListener {
    fun onUserClick()
}
