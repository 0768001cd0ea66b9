/*
 * Holds a time-slot row for TimeSlotAdapter and exposes its view for binding.
 */
package dorvevan

import android.support.v7.widget.RecyclerView
import android.view.View

internal class TimeSectionViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

    fun getView(): View {
        return this.view
    }
}
