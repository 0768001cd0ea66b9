/*
 * Plain holder for the menu footer row; MenuGroupAdapter reaches its views through itemView.
 */
package adapters

import android.support.v7.widget.RecyclerView
import android.view.View

class FooterMenuHolder(private val view: View) : RecyclerView.ViewHolder(view)
