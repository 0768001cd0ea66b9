/*
 * Row holder for a date header: bindDate turns an epoch-millisecond time into a day, short month
 * and year string such as "05 Mar, 2021" and writes it into the row's date text view.
 */
package app.feed

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import java.sql.Date
import belvidor.resources.Resources2.Id
import utilities.formatDate

class DateViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

    fun bindDate(context: Context, time: Long) {
        val date: String = formatDate(context, Date(time), "dd MMM, yyyy")
        itemView.findViewById<TextView>(Id.date).text = date
    }

}
