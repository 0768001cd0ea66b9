package dorvevan

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.TextView
import belvidor.find_phone_friends.map.R

/**
 * The dialog of utilities.showProgressDialog: the AVLoadingIndicatorView spinner with a message
 * under it. The caller sets the message and dismisses it.
 */
class LoadingDialog(context: Context) : Dialog(context) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_loading)
    }

    fun setMessage(message: String) {
        findViewById<TextView>(R.id.message).text = message
    }
}
