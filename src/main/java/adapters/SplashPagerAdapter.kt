/*
 * Supplies a ViewPager with one page per Notice, each showing the notice's image, title and
 * description. instantiateItem inflates the page, adds it to the container and returns the page
 * view itself as the page's key. That is why isViewFromObject compares by equality and destroyItem
 * removes the same object.
 */
package adapters

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.model.Notice
import belvidor.find_phone_friends.map.R

class SplashPagerAdapter(private val context: Context, private val array: Array<Notice>) : PagerAdapter() {

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return array.size;
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater: LayoutInflater = LayoutInflater.from(context);
        val itemView = inflater.inflate(R.layout.item_splash_screen, container, false);
        val notice = array[position];

        // The notice's id is used directly as a drawable resource id.
        itemView.findViewById<ImageView>(R.id.image).setImageResource(notice.id)
        itemView.findViewById<TextView>(R.id.title).text = notice.title
        itemView.findViewById<TextView>(R.id.description).text = notice.description

        container?.addView(itemView);
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The cast requires the root of the item layout to be a ViewGroup.
        container!!.removeView(`object` as ViewGroup)
    }


}
