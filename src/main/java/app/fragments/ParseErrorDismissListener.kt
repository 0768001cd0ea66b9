/*
 * Closes the dialog it is attached to when its button is pressed.
 */
package app.fragments

import android.content.DialogInterface

internal object ParseErrorDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
