package adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.model.Comment
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import belvidor.find_phone_friends.map.R
import utilities.urlDecode

/**
 * Chat messages, oldest first, under a load-more row while older pages exist. getMessages returns
 * the messages alone (never the load-more row); callers edit that list and hand it back to
 * setMessages. A message whose sending failed (isVisible false) shows a resend button.
 */
class MessageAdapter(private val context: Context, private val listener: MessageActionListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var messages: MutableList<Comment> = mutableListOf()
    private var hasMore = false

    interface MessageActionListener {
        fun onResend(comment: Comment)
    }

    fun getMessages(): MutableList<Comment> = messages

    /**
     * Without hasMore the load-more row stays as it was.
     */
    @JvmOverloads
    fun setMessages(newList: List<Comment>, hasMore: Boolean = this.hasMore) {
        messages = newList.toMutableList()
        this.hasMore = hasMore
        notifyDataSetChanged()
    }

    override fun getItemCount() = messages.size + if (hasMore) 1 else 0

    // 0: load-more row, 1: message
    override fun getItemViewType(position: Int) = if (hasMore && position == 0) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) PlainViewHolder(LayoutInflater.from(context).inflate(R.layout.item_message, parent, false))
        else LoadMoreHolder(LayoutInflater.from(context).inflate(R.layout.item_load_more, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is PlainViewHolder) return
        val comment = messages[if (hasMore) position - 1 else position]
        Glide.with(context)
                .load(comment.userProfilePicOrDefault)
                .asBitmap()
                .override(100, 100)
                .centerCrop()
                .placeholder(R.drawable.ic_profilepic_placeholder)
                .into(holder.itemView.findViewById<RoundedImageView>(R.id.profilePicture))
        holder.itemView.findViewById<TextView>(R.id.userName).text = comment.userFullname
        // Texts travel URL-encoded, as ChatFragment sends them.
        holder.itemView.findViewById<TextView>(R.id.message).text = urlDecode(comment.text ?: "")
        val created = comment.created?.toLongOrNull()
        holder.itemView.findViewById<TextView>(R.id.timeAgo).text = if (created == null) "" else
            DateUtils.getRelativeTimeSpanString(created, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
        val resend = holder.itemView.findViewById<ImageView>(R.id.resend)
        resend.visibility = if (comment.isVisible) View.GONE else View.VISIBLE
        resend.setOnClickListener { listener.onResend(comment) }
    }
}
