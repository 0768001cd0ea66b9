/*
 * Enables the login button only while the watched text is non-empty, and checks again on every
 * change. The before and after callbacks do nothing, and the button is looked up anew each time.
 */
package app.fragments

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import belvidor.resources.Resources2

class PhoneTextWatcher(private val view: View) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val button = view.findViewById<Button>(Resources2.Id.login)
        button.isEnabled = !TextUtils.isEmpty(s)
    }

    override fun afterTextChanged(s: Editable?) {
    }
}
