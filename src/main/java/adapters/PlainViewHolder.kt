/*
 * Wraps a row view without keeping it as a property, so code can reach it only through itemView.
 */
package adapters

import android.support.v7.widget.RecyclerView
import android.view.View

class PlainViewHolder(view: View) : RecyclerView.ViewHolder(view)
