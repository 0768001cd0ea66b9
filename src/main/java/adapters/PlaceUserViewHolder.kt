/*
 * Holds a place row's view; PlaceAdapter binds name and click listener through it.
 */
package adapters

import android.support.v7.widget.RecyclerView
import android.view.View

internal class PlaceUserViewHolder(val view: View) : RecyclerView.ViewHolder(view)
