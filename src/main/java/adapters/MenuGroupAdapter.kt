/*
 * Builds a navigation menu in a RecyclerView: one row per room followed by a footer offering
 * groups, settings and sign-out. setItems always appends a null entry, and getItemViewType maps
 * that null to the footer holder. A room row shows its name and member count; only when the room
 * is sharing-pending does it show a start bar and an arrow, whose direction, together with the
 * visibility of the features panel, follows isVisibilityPending. Clicks on the row and on its
 * places, battery, preferences and feeds entries each pass the bound room to GroupUserActions,
 * while the check button moves the pending mark to this room.
 */
package adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.model.Room
import belvidor.find_phone_friends.map.R

class MenuGroupAdapter(private val context: Context, private val onMenuGroupAction: GroupUserActions) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: MutableList<Room?> = mutableListOf()
    /**
     * View type for room rows; the footer uses 1.
     */
    private var groupViewType = 0
    private val footerViewType = 1

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == groupViewType) {
            MenuGroupHolder(LayoutInflater.from(context).inflate(R.layout.item_menu_group_new, group, false))
        } else FooterMenuHolder(LayoutInflater.from(context).inflate(R.layout.footer_menu_list, group, false))


    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // A null entry, the footer appended by setItems, maps to footerViewType.
        return if (items[position] != null) {
            groupViewType
        } else footerViewType

    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MenuGroupHolder) {
            val room = items[position]
            // The non-null assertion holds because only the footer entry is null, and it never
            // reaches a MenuGroupHolder.
            val groupName = room!!.name
            holder.view.findViewById<TextView>(R.id.groupName).text = groupName
            holder.view.isSelected = room.isSharingPending
            // usersCount is used directly as the label text.
            holder.view.findViewById<TextView>(R.id.groupMembersCount).text =room.usersCount
            // INVISIBLE rather than GONE keeps the bar's space, so rows stay aligned whether or
            // not they are pending.
            holder.view.findViewById<View>(R.id.startBar).visibility = if (room.isSharingPending) View.VISIBLE else View.INVISIBLE
            // For the pending room, isVisibilityPending true shows an up arrow and the features
            // panel, false shows a down arrow and collapses the panel. Non-pending rows hide the
            // arrow but keep its space.
            if (room.isSharingPending) {
                holder.view.findViewById<ImageView>(R.id.arrow).setImageResource(if (room.isVisibilityPending) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down)
                holder.view.findViewById<LinearLayout>(R.id.featuresLayout).visibility = if (room.isVisibilityPending) View.VISIBLE else View.GONE
                holder.view.findViewById<ImageView>(R.id.arrow).visibility = View.VISIBLE

            } else {
                holder.view.findViewById<ImageView>(R.id.arrow).visibility = View.INVISIBLE
                holder.view.findViewById<LinearLayout>(R.id.featuresLayout).visibility = View.GONE
            }

            // The first pending room, if any, is cleared before this one is set.
            holder.view.findViewById<ImageView>(R.id.checkGroup).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    items.firstOrNull { it?.isSharingPending == true }?.isSharingPending = false
                    // Uses the room captured when this row was bound.
                    room.isSharingPending = true
                    // A full refresh is needed because the previously pending row must also lose
                    // its bar and arrow.
                    notifyDataSetChanged()
                }
            })

            holder.view.findViewById<RelativeLayout>(R.id.parentLayout).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                // Tapping anywhere on the row selects the room.
                onMenuGroupAction.onGroupSelected(room)
                }
            })
            holder.view.findViewById<RelativeLayout>(R.id.places).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    onMenuGroupAction.onPlacesSelected(room)
                }
            })
            holder.view.findViewById<RelativeLayout>(R.id.battery).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    onMenuGroupAction.onBatterySelected(room)
                }
            })
            holder.view.findViewById<RelativeLayout>(R.id.preferences).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    onMenuGroupAction.onPreferencesSelected(room)
                }
            })
            holder.view.findViewById<RelativeLayout>(R.id.feeds).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    onMenuGroupAction.onFeedsSelected(room)
                }
            })


        }else if (holder is FooterMenuHolder){

            // The footer's three entries map to onMyGroupsSelected, onSettingsSelected and onSignOut.
            holder.itemView.findViewById<RelativeLayout>(R.id.groups).setOnClickListener {
                onMenuGroupAction.onMyGroupsSelected()
            }
            holder.itemView.findViewById<RelativeLayout>(R.id.settings).setOnClickListener {
                onMenuGroupAction.onSettingsSelected()
            }
            holder.itemView.findViewById<RelativeLayout>(R.id.signOut).setOnClickListener {
                onMenuGroupAction.onSignOut()
            }

        }

    }

    /**
     * A footer is always appended, so an empty list still yields one row, the footer menu.
     */
    fun setItems(newList: List<Room?>) {
        items = newList.toMutableList()
            items.add(null)


        notifyDataSetChanged()
    }




}
