package adapters

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Holds a section header row's root view for setting its letter.
 */
class SectionViewHolder(val view: View) : RecyclerView.ViewHolder(view)
