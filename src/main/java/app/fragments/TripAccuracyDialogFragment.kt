/*
 * Shows an informational dialog that closes from its "got it" text and is restyled in onStart as a
 * rounded panel near the bottom of the screen. The window is adjusted in onStart because the
 * dialog exists by then.
 */
package app.fragments

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import belvidor.find_phone_friends.map.R
import utilities.dpToPx

class TripAccuracyDialogFragment : DialogFragment() {

  companion object {

    fun newInstance(): TripAccuracyDialogFragment = TripAccuracyDialogFragment()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = activity!!.layoutInflater.inflate(R.layout.dialog_fragment_trip_accuracy, null)

    view.findViewById<TextView>(R.id.gotIt).setOnClickListener { dialog!!.dismiss() }

    return view
  }

  override fun onStart() {
    super.onStart()
    val dialog = dialog
    dialog?.let {
      val window = dialog.window!!
      window.setGravity(Gravity.BOTTOM)
      val attributes = window.attributes
      attributes.width = (resources.displayMetrics.widthPixels * 0.9).toInt()
      // With bottom gravity, y lifts the window 30 dp above the bottom edge; the zero dim amount
      // leaves the screen behind unshaded.
      attributes.y = dpToPx(30)
      attributes.dimAmount = 0f
      window.attributes = attributes

      window.setBackgroundDrawableResource(R.drawable.bg_round_primary)
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }
}
