/*
 * Turns an Enter key press into a click on the login button found inside the view given to the
 * constructor, so typing the number and pressing Enter both submit it.
 */
package app.fragments

import android.view.KeyEvent
import android.view.View
import android.widget.Button
import belvidor.resources.Resources2

class EnterKeyListener(private val view: View) : View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Reacting only to ACTION_DOWN gives one click per press.
        if ((event?.action == KeyEvent.ACTION_DOWN) &&
            (keyCode == KeyEvent.KEYCODE_ENTER)) {
            view.findViewById<Button>(Resources2.Id.login).performClick()
            return true
        }
        return false
    }
}
