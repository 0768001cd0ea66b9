/*
 * Exposes the row view publicly so MenuGroupAdapter can find and bind its child views.
 */
package adapters

import android.support.v7.widget.RecyclerView
import android.view.View

class MenuGroupHolder(val view: View) : RecyclerView.ViewHolder(view)
