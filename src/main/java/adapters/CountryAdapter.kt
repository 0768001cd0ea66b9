/*
 * Lists countries under one-letter section headers and reports a tapped country to the
 * OnItemSelectListener. buildItems flattens the countries into one list that mixes header Strings
 * with Country objects. The view type, the holder and the binding are all chosen by checking each
 * element's class. filterCountries rebuilds that mixed list from the list given to the
 * constructor, so each filter starts from every country and filters never stack.
 */
package adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import app.userstats.Country
import app.userstats.CountryHelper
import belvidor.find_phone_friends.map.R

class CountryAdapter(
    private val context: Context,
    private val countryList: List<Country>,
    private val onCountryAction: OnItemSelectListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val TYPE_COUNTRY = 1;
    private val TYPE_SECTION = 2

    /**
     * Mixed display list: header Strings and Country objects, always derived from countryList.
     */
    private var items = listOf<Any>()


    init {
        this.items = this.buildItems(countryList)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_COUNTRY) {
            var view: View = LayoutInflater.from(context).inflate(R.layout.item_country, parent, false)
            return CountryViewHolder(view)
        } else {
            var view: View = LayoutInflater.from(context).inflate(R.layout.item_country_section, parent, false)
            return SectionViewHolder(view)
        }

    }

    override fun getItemCount(): Int {
        return items.size;
    }

    override fun getItemViewType(position: Int): Int {
        // Any element that is not a Country is taken to be a header String.
        return if (items.get(position) is Country) TYPE_COUNTRY else TYPE_SECTION
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CountryViewHolder) {
            val country = items.get(position) as Country;

            holder.view.findViewById<TextView>(R.id.flag).text = CountryHelper.toFlagEmoji(country.code)
            holder.view.findViewById<TextView>(R.id.countryName).text = country.name
            holder.view.findViewById<TextView>(R.id.countryPhoneNumberCode).text = country.dial_code

            holder.view.findViewById<RelativeLayout>(R.id.parentLayout).setOnClickListener {
                onCountryAction.onItemSelected(country)
            }

        } else if (holder is SectionViewHolder) {
            val section = items.get(position) as String;

            holder.view.findViewById<TextView>(R.id.character).text = section;

        }
    }


    /**
     * A header is added whenever the first letter changes, so the input must be sorted by name to
     * get one header per letter. For example, Albania, Algeria, Belgium becomes "A", Albania,
     * Algeria, "B", Belgium. The letter compare is case-sensitive.
     */
    private fun buildItems(countryList: List<Country>): List<Any> {
        val result = mutableListOf<Any>()
        // A space start makes the first country get a header, unless its name itself starts with a
        // space.
        var previousLetter = ' ';
        for (country: Country in countryList) {
            if (country.name.get(0) != previousLetter) {
                previousLetter = country.name.get(0);
                result.add(previousLetter.toString())
            }

            result.add(country);
        }

        return result;
    }


    fun filterCountries(str: String) {
        val filtered = ArrayList<Country>()
        for (country: Country in countryList) {
            // Matching is a case-insensitive substring test against the trimmed query.
            if (country.name.toLowerCase().contains(str.trim().toLowerCase())) {
                filtered.add(country)
            }
        }

        // Headers are rebuilt from the matches only, so a letter with no matching country gets no
        // header.
        this.items = buildItems(filtered)

        notifyDataSetChanged()
    }


}
