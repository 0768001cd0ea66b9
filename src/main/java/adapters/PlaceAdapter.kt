package adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import app.model.Place
import belvidor.find_phone_friends.map.R

/**
 * Lists places; setItems can add a trailing null entry that is shown as a load-more row.
 */
class PlaceAdapter(private val context: Context,onPlaceAction: PlaceActions) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  // Listener object
  private val listener = onPlaceAction

  private var items = mutableListOf<Place?>()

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

    // A null entry is the load-more marker.
    return if (item == null) viewTypeFooter else viewTypeItem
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
      val v = LayoutInflater.from(context).inflate(R.layout.item_place, parent, false)
      // Place rows use PlaceUserViewHolder. onBindViewHolder checks for that type, so the
      // load-more row is never bound to data.
      holder = PlaceUserViewHolder(v)
    } else {
      val v = LayoutInflater.from(context).inflate(R.layout.item_load_more, parent, false)
      holder = LoadMoreHolder(v)
    }

    return holder
  }

  /**
   * Called by RecyclerView to display the data at the specified position. This method should
   * update the contents of the [RecyclerView.ViewHolder.itemView] to reflect the item at the given
   * position.
   */
  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    if (holder is PlaceUserViewHolder) {
      // The !! holds because only non-null entries get the item view type.
      val place = items[position]!!

      with(holder.view) {
        holder.view.findViewById<TextView>(R.id.placeName).text = place.name

        holder.view.findViewById<RelativeLayout>(R.id.parentLayout).setOnClickListener {
          listener.onPlaceSelected(place)
        }
      }
    }
  }

  // Function to return the current items
  fun getItems(): MutableList<Place> {
    val list = items.toMutableList()

    // remove(null) drops only the first null, and setItems adds at most one.
    list.remove(null)

    // The cast holds once the single load-more null has been removed.
    return list as MutableList<Place>
  }

  // Function to set data to the adapter
  fun setItems(newList: List<Place?>, addLoadMore: Boolean = false, notifyChanged: Boolean = true) {
    items = newList.toMutableList()


    if (addLoadMore) items.add(null)
    // With notifyChanged false, the caller must notify the adapter before the new list is drawn.
    if (notifyChanged) notifyDataSetChanged()
  }
}
