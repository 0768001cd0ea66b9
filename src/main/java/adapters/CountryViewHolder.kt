/*
 * Holds a country row's root view for lookups while binding.
 */
package adapters

import android.support.v7.widget.RecyclerView
import android.view.View

class CountryViewHolder(val view: View) : RecyclerView.ViewHolder(view)
