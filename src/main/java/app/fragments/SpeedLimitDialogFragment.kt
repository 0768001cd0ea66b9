/*
 * Dialog that lists speed limits from 10 to 200 in steps of 10 and reports the tapped value
 * through a SpeedLimitActions callback before closing itself. Callers supply the current limit and
 * the callback through the setters before the dialog is shown. onCreateView then builds the list
 * and scrolls toward the current limit, and onStart widens the window.
 */
package app.fragments

import adapters.OnSpeedLimitClickListener
import adapters.SpeedLimitAdapter
import android.support.v4.app.DialogFragment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import belvidor.find_phone_friends.map.R

class SpeedLimitDialogFragment : DialogFragment() {

  interface SpeedLimitActions {
    fun onSpeedLimitSelected(speedLimit: String)
  }

  companion object {
    fun newInstance(): SpeedLimitDialogFragment = SpeedLimitDialogFragment()
  }

  /**
   * Holds the current limit as a number; it is used only to compute the initial scroll position.
   */
  private var selectedSpeedLimit = 0

  private var actions: SpeedLimitActions? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = activity!!.layoutInflater.inflate(R.layout.dialog_fragment_speed_limits, null)

    val speedLimits = buildSpeedLimits()

    val layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.VERTICAL, false)
    val horizontalDividerItemDecoration = DividerItemDecoration(context!!, layoutManager.getOrientation())

    view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
    view.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(horizontalDividerItemDecoration)

    val adapter = SpeedLimitAdapter(context!!, object : OnSpeedLimitClickListener {

      override fun onSpeedLimitClick(speedLimit: String) {
        // actions must have been supplied through setActions before a row is tapped, or this
        // non-null assertion throws.
        actions!!.onSpeedLimitSelected(speedLimit)
        dismiss()
      }
    })
    adapter.speedLimits = speedLimits
    view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    // Speed limits are listed in steps of 10 starting at 10, so this is the selected one's position
    view.findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(selectedSpeedLimit / 10 - 1)

    return view
  }

  override fun onStart() {
    super.onStart()
    val dialog = dialog
    dialog?.let {
      // The dialog exists by onStart, so its window can be sized here; on a screen 1080 pixels
      // wide the dialog is 972 pixels wide, and its height fits its content.
      val width = (resources.displayMetrics.widthPixels * 0.9).toInt()

      val height = ViewGroup.LayoutParams.WRAP_CONTENT

      dialog.window!!.setLayout(width, height)
    }
  }

  fun setSelectedSpeedLimit(selectedSpeedLimit: String) {
    // The string must be a plain integer such as "50"; anything else makes parseInt throw
    // NumberFormatException.
    this.selectedSpeedLimit = Integer.parseInt(selectedSpeedLimit)
  }

  fun setActions(speedLimitDialogFragmentActions: SpeedLimitActions) {
    actions = speedLimitDialogFragmentActions
  }

  private fun buildSpeedLimits(): List<String> {
    val speedLimits = ArrayList<String>()
    // Walks 10 through 200 and keeps the multiples of 10, which gives 20 entries stored as
    // strings.
    for (speed in 10..200) {
      if (speed % 10 == 0) speedLimits.add(speed.toString())
    }
    return speedLimits
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }
}
