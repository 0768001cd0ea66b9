/*
 * Minimal RecyclerView view holder that simply wraps the given view.
 */
package adapters

import android.support.v7.widget.RecyclerView
import android.view.View

class BaseHolder(view: View) : RecyclerView.ViewHolder(view)
