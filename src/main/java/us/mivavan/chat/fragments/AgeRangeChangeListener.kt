/*
 * Guards the age range bar against every change. When the age filter flag in the conversations
 * info is 0, the change is refused and the bar is reset. An account of type 0 gets a sign-up
 * message; any other type gets a purchase message and is sent to the filter purchase screen.
 */
package us.mivavan.chat.fragments

import android.widget.Toast
import us.mivavan.chat.R
import us.mivavan.chat.elements.RangeSeekBar

class AgeRangeChangeListener(
    private val outer: ConversationsResponseHandler
) : RangeSeekBar.OnRangeSeekBarChangeListener<Int> {

    override fun onRangeSeekBarValuesChanged(rangeSeekBar: RangeSeekBar<*>?, minValue: Int?, maxValue: Int?) {
        if (outer.fragment.infoConversations!!.info!!.FILTER_AGE == 0) {
            if (outer.fragment.config!!.type == 0)
                Toast.makeText(outer.fragment.activity, R.string.have_to_create_account, Toast.LENGTH_SHORT).show()
            else {
                Toast.makeText(outer.fragment.activity, R.string.to_buy, Toast.LENGTH_SHORT).show()
                outer.fragment.mBridge!!.switchToFragment(BuyFilterFragment.newInstance(), false)
            }
            // Filter not unlocked: reset the bar to its full range
            outer.fragment.rangeSeekBarAge!!.setSelectedMinValue(-1)
            outer.fragment.rangeSeekBarAge!!.setSelectedMaxValue(100)
        }
    }
}
