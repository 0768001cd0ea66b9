/*
 * Holds a row's root view so binding code can look up its children.
 */
package adapters

import android.support.v7.widget.RecyclerView
import android.view.View

class BatteryViewHolder(val view: View) : RecyclerView.ViewHolder(view)
