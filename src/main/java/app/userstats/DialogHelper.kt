/*
 * Shows modal, non-cancelable AlertDialogs: a no-internet prompt with retry and cancel buttons,
 * and a general confirm dialog with texts and actions supplied by the caller. The Context
 * extension forwards to the static no-internet method, and its JvmName keeps the two from clashing
 * when called from Java.
 */
package app.userstats

import android.app.Activity
import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.WindowManager
import belvidor.find_phone_friends.map.R

object DialogHelper {
/**
 * When finishOnCancel is true, cancel casts context to Activity, so the caller must then pass an
 * Activity.
 */
@JvmStatic fun showNoInternetDialog(context: Context?, finishOnCancel: Boolean = false, onPositiveButtonAction: () -> Unit)
{

    // BadTokenException is caught so that showing the dialog for a window that is gone only prints
    // the stack trace instead of crashing.
    try {

        AlertDialog.Builder(context!!)
                .setCancelable(false)
                .setMessage(context.getString(R.string.please_check_your_internet_connection))
                .setPositiveButton(context.getString(R.string.retry), { _, _ ->

                    onPositiveButtonAction()
                })
                .setNegativeButton(context.getString(R.string.cancel), { _, _ ->

                    if (finishOnCancel) (context as Activity).onBackPressed()
                })
                .create()
                .show()
    }
    catch (e: WindowManager.BadTokenException) {e.printStackTrace()}
}

@JvmName("showNoInternetDialogExt") fun Context.showNoInternetDialog(finishOnCancel: Boolean = false, onPositiveButtonAction: () -> Unit) = showNoInternetDialog(this, finishOnCancel, onPositiveButtonAction)

@JvmStatic fun showConfirmDialog(context: Context?, message: String, positiveText: String, negativeText: String,
                      onPositiveButtonAction: () -> Unit, onNegativeButtonAction:  () -> Unit)
{

    AlertDialog.Builder(context!!)
            .setCancelable(false)
            .setMessage(message)
            .setPositiveButton(positiveText, { _, _ ->

                onPositiveButtonAction()
            })
            .setNegativeButton(negativeText, { _, _ ->

                onNegativeButtonAction()
            })
            .create()
            .show()
}
}
