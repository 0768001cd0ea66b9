/*
 * Lists user statuses as rows with text and an image scaled by Picasso, and reports the tapped
 * status to the ItemCallback. Assigning statuses stores a copy and redraws every row. All rows
 * share one layout and one holder type.
 */
package adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.squareup.picasso.Picasso
import app.model.UserStatus
import belvidor.find_phone_friends.map.R

class StatusAdapter(private val context: Context, private val onStatusAction: ItemCallback) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Nothing shown here changes this value, so every position reports type 0.
     */
    private var viewType = 0

    var statuses: List<UserStatus> = listOf()
        set(newList) {
            field = newList.toList() // copy the List
            notifyDataSetChanged()
        }


    /**
     * The viewType argument is ignored, and every row is inflated from the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var view: View = LayoutInflater.from(context).inflate(R.layout.item_status, parent, false)
        return StatusViewHolder(view);
    }

    override fun getItemCount(): Int {
        return statuses.size;
    }

    override fun getItemViewType(position: Int): Int {
        return viewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is StatusViewHolder) {
            val userStatus = statuses.get(position);

            holder.view.findViewById<TextView>(R.id.status).setText(userStatus.status)

            // Width is fixed at 100 and a height of 0 keeps the aspect ratio. No placeholder is
            // set.
            Picasso.with(context)
                .load(userStatus.statusImageOrDefault)
                .resize(100, 0)
                .into(holder.view.findViewById<ImageView>(R.id.image))

            // The listener is replaced on each bind, so a recycled row reports its current status
            // and not an earlier one.
            holder.view.findViewById<LinearLayout>(R.id.parentLayout).setOnClickListener {
                onStatusAction.onItemSelected(userStatus)
            }

        }
    }


}
