/*
 * Holds the view for TimeSlotAdapter's null padding slots, adding no behaviour.
 */
package dorvevan

import android.support.v7.widget.RecyclerView
import android.view.View

internal class EmptySpaceViewHolder(private val view: View) : RecyclerView.ViewHolder(view)
