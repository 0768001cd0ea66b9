/*
 * Asks the implementer to start a drag of the given row.
 */
package adapters

import android.support.v7.widget.RecyclerView

interface PlaceHolderBinder {
  fun startDrag(holder: RecyclerView.ViewHolder)
}
