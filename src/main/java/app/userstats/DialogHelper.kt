package app.userstats

import android.app.Activity
import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.WindowManager
import belvidor.find_phone_friends.map.R

/**
 * When finishOnCancel is true, context must be an Activity, or the cast throws.
 */
fun showNoInternetDialog(context: Context, finishOnCancel: Boolean = false, onPositiveButtonAction: () -> Unit)
{

    // BadTokenException means the window token is no longer valid, such as when the activity has
    // finished. The dialog is then skipped rather than crashing.
    try {

        AlertDialog.Builder(context)
                .a(false)
                .b(context.getString(R.string.please_check_your_internet_connection))
                .a(context.getString(R.string.retry), { _, _ ->

                    onPositiveButtonAction()
                })
                .b(context.getString(R.string.cancel), { _, _ ->

                    if (finishOnCancel) (context as Activity).onBackPressed()
                })
                .b()
                .show()
    }
    catch (e: WindowManager.BadTokenException) {e.printStackTrace()}
}

/**
 * This is not cancelable, so one of the two callbacks runs on a button press.
 */
fun showConfirmDialog(context: Context, message: String, positiveText: String, negativeText: String,
                      onPositiveButtonAction: () -> Unit, onNegativeButtonAction:  () -> Unit)
{

    AlertDialog.Builder(context)
            .a(false)
            .b(message)
            .a(positiveText, { _, _ ->

                onPositiveButtonAction()
            })
            .b(negativeText, { _, _ ->

                onNegativeButtonAction()
            })
            .b()
            .show()
}
