/*
 * Declares paired no-argument callbacks for an open event and a close event.
 */
package dorvevan

interface OpenCloseActions {
    fun onOpen()
    fun onClose()

}
