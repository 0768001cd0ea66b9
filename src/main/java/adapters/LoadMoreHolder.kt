/*
 * Holder for the load-more footer row; nothing is bound to it.
 */
package adapters

import android.support.v7.widget.RecyclerView
import android.view.View

class LoadMoreHolder(private val view: View) : RecyclerView.ViewHolder(view)
