package app.fragments

import adapters.CountryAdapter
import adapters.OnItemSelectListener
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import app.userstats.Country
import app.userstats.CountryHelper
import belvidor.find_phone_friends.map.R
import utilities.hideKeyboard

/**
 * Country picker that LoginActivity puts on the back stack: lists the countries of
 * country_list.json, filters them by the search text, hands the choice to the result callback and
 * pops itself.
 */
class CountriesFragment : BaseFragment() {

    private var resultCallback: ResultCallback? = null

    fun setResultCallback(resultCallback: ResultCallback) {
        this.resultCallback = resultCallback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_countries, container, false)
        val search = view.findViewById<EditText>(R.id.search)

        val adapter = CountryAdapter(requireContext(), CountryHelper.loadCountries(requireContext()), object : OnItemSelectListener {
            override fun onItemSelected(country: Country) {
                hideKeyboard(search)
                resultCallback?.onResult(country)
                fragmentManager?.popBackStack()
            }
        })
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                adapter.filterCountries(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        view.findViewById<ImageView>(R.id.back).setOnClickListener {
            hideKeyboard(search)
            activity?.onBackPressed()
        }
        return view
    }
}
