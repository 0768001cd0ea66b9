package adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import app.model.User
import belvidor.find_phone_friends.map.R

/**
 * Lists users followed by one footer row with a delete button; setItems appends a blank User as
 * that footer.
 */
class PlaceUserAdapter(private val context: Context, onPlaceUserAction: PlaceUserActions) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  // Listener object
  private val listener = onPlaceUserAction

  /**
   * Holds the users plus the footer entry, so getItems also returns the footer User.
   */
  private var items = mutableListOf<User>()

  // Function to return the current items
  fun getItems(): List<User> = items

  // View types
  private var viewTypeItem = 0x0
  private val viewTypeFooter = 0x1

  /**
   * Returns the total number of items in the data set held by the
   * adapter.
   *
   * @return The total number of items in this adapter.
   */
  override fun getItemCount() = items.size

  /**
   * Return the view type of the item at `position` for the purposes
   * of view recycling.
   *
   * @param position position to query
   * @return integer value identifying the type of the view needed to
   * represent the item at `position`. Type codes need
   * not be contiguous.
   */
  override fun getItemViewType(position: Int): Int {
    val item = items[position]

    // A User with a null id is rendered as the delete footer, so real users need an id to appear
    // as rows.
    return if (item.id == null) viewTypeFooter else viewTypeItem
  }

  /**
   * Called when RecyclerView needs a new [RecyclerView.ViewHolder] of the given type to represent
   * an item.
   *
   * @param parent   The ViewGroup into which the new View will be added after it is bound to
   * an adapter position.
   * @param viewType The view type of the new View.
   * @return A new ViewHolder that holds a View of the given view type.
   * @see [.getItemViewType]
   * @see [.onBindViewHolder]
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val holder: RecyclerView.ViewHolder

    if (viewType == viewTypeItem) {
      val v = LayoutInflater.from(context).inflate(R.layout.item_place_user, parent, false)
      holder = PlainViewHolder(v)
    } else {
      val v = LayoutInflater.from(context).inflate(R.layout.item_place_footer, parent, false)
      holder = BaseHolder(v)
    }

    return holder
  }

  /**
   * Called by RecyclerView to display the data at the specified position. This method should
   * update the contents of the [RecyclerView.ViewHolder.itemView] to reflect the item at the given
   * position.
   */
  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    if (holder is PlainViewHolder) {
      val user = items[position]

      // resize(100, 0) sets a width of 100 px; the 0 height lets Picasso keep the aspect ratio.
      val place = Picasso
              .with(context)
              .load(user.profilePic)
              .placeholder(R.drawable.ic_profilepic_placeholder)
              .resize(100, 0)

      place.into(holder.itemView.findViewById<RoundedImageView>(R.id.profilePicture))

      holder.itemView.findViewById<TextView>(R.id.fullname).text = user.fullname
      // a recycled row still holds the listeners of the previously bound user
      holder.itemView.findViewById<Switch>(R.id.arrivesSwitch).setOnCheckedChangeListener(null)
      holder.itemView.findViewById<Switch>(R.id.leavesSwitch).setOnCheckedChangeListener(null)
      holder.itemView.findViewById<Switch>(R.id.arrivesSwitch).isChecked = user.isArrivalPushEnabled
      holder.itemView.findViewById<Switch>(R.id.leavesSwitch).isChecked = user.isLeavePushEnabled

      // The new checked state is not passed on; the listener receives only the user bound at this
      // position.
      holder.itemView.findViewById<Switch>(R.id.arrivesSwitch).setOnCheckedChangeListener { _, _ ->
        listener.onArrivesChanged(user)
      }

      holder.itemView.findViewById<Switch>(R.id.leavesSwitch).setOnCheckedChangeListener { _, _ ->
        listener.onLeavesChanged(user)
      }
    } else if (holder is BaseHolder) {
      // The footer names no user; the listener decides what is deleted.
      holder.itemView.findViewById<Button>(R.id.delete).setOnClickListener {
        listener.onDeletePlace()
      }
    }
  }

  // Function to set data to the adapter
  fun setItems(newList: List<User>) {
    // Copies the list, so appending the footer never changes the caller's list. An empty input
    // still yields the footer row.
    items = newList.toMutableList()

    // Add footer
    items.add(User());

    // Notify
    notifyDataSetChanged()
  }
}
