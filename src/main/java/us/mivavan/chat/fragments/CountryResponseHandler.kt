/*
 * Fills the country spinner from the server response. The JSON array is parsed into Country
 * objects and stored on the fragment after one empty entry. The list is then bound to the spinner
 * through a CountryAdapter. If the fragment already holds a code, the spinner is moved to the
 * matching position.
 */
package us.mivavan.chat.fragments

import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.loopj.android.http.AsyncHttpResponseHandler
import cz.msebera.android.httpclient.Header
import us.mivavan.chat.R
import us.mivavan.chat.adapter.CountryAdapter
import us.mivavan.chat.classes.Country

class CountryResponseHandler(
    private val outer: ConversationsResponseHandler
): AsyncHttpResponseHandler() {
    override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
        Log.e("country", String(responseBody))
        // A new list replaces any earlier one, so a repeated response does not duplicate entries.
        outer.fragment.countryArrayList = ArrayList<Country>()
        // Empty first entry stands for "no country selected"
        outer.fragment.countryArrayList!!.add(Country())
        val jsonElement = JsonParser().parse(String(responseBody))
        val jsonArr = jsonElement.asJsonArray
        val gson = Gson()
        for (jsonObj in jsonArr) {
            val country = gson.fromJson(jsonObj, Country::class.java)
            outer.fragment.countryArrayList!!.add(country)
        }

        // Without an activity the list is still stored, but no adapter is built, because
        // CountryAdapter takes the activity as its first argument.
        if (outer.fragment.activity != null) {
            outer.fragment.countryAdapter =
                CountryAdapter(outer.fragment.activity!!, outer.fragment.countryArrayList!!, R.layout.country_spinner)
            outer.fragment.country!!.adapter = outer.fragment.countryAdapter
            if (outer.fragment.code != null) {
                val spinnerPosition = outer.fragment.countryAdapter!!.getPosition(outer.fragment.code!!)
                outer.fragment.country!!.setSelection(spinnerPosition)
            }
        }
    }

    override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
        error.printStackTrace()
        // A failure leaves the spinner as it was, and the toast is skipped when the fragment has
        // no activity.
        if (outer.fragment.activity != null)
            Toast.makeText(outer.fragment.activity, R.string.there_was_an_error, Toast.LENGTH_SHORT).show()
    }
}
