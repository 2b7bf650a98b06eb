/*
 * Supplies Country rows to a spinner-style AdapterView, inflating the given layout for each closed
 * and drop-down row and writing the country's name into its name_country TextView. getPosition
 * turns a country code back into a row index, so a caller can preselect an entry.
 */
package us.mivavan.chat.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import java.util.zip.Inflater
import us.mivavan.chat.R
import us.mivavan.chat.classes.Country

class CountryAdapter(private val cont: Context, private val countries: ArrayList<Country>, private val layout: Int) :
    ArrayAdapter<Country>(cont, layout, R.id.name_country, countries) {
    private var inflter: Inflater? = null

    override fun getCount(): Int {
        return countries.size
    }

    override fun getItem(position: Int): Country? {
        return countries[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }
    /**
     * Scans in list order and returns the index of the first country whose code equals item; when
     * none matches, or the list is empty, it returns 0, the first row's index.
     */
    fun getPosition(item: String): Int {
        for (country in countries)
            if (country.code  == item)
                return countries.indexOf(country)
        return 0
    }

    /**
     * Drop-down rows get margin_5 padding on all four sides and may wrap; setSingleLine(false) is
     * posted, so it runs later on the UI thread rather than during inflation.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {

        val layoutInflater = cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(layout, parent, false)
        val country = view.findViewById<TextView>(R.id.name_country)
        country.text = countries[position].name
        country.setPadding(cont.resources.getDimension(R.dimen.margin_5).toInt(), cont.resources.getDimension(R.dimen.margin_5).toInt(), cont.resources.getDimension(
            R.dimen.margin_5
        ).toInt(), cont.resources.getDimension(R.dimen.margin_5).toInt())
        country.post { country.setSingleLine(false) }

        return view
    }

    /**
     * convertView is ignored, so every call inflates a new row.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val layoutInflater = cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(layout, parent, false)
        val country = view.findViewById<TextView>(R.id.name_country)
        country.text = countries[position].name

        return view
    }

}
