/*
 * Gates touches on the gender filter. A type 0 account gets a sign-up message. An account without
 * the gender filter gets a purchase message and the buy screen. Both cases consume the touch.
 */
package us.mivavan.chat.fragments

import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import us.mivavan.chat.R

class FilterGenderTouchListener(
    private val outer: ConversationsResponseHandler
) : View.OnTouchListener {

    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        if (outer.fragment.config!!.type == 0) {
            Toast.makeText(outer.fragment.activity, R.string.have_to_create_account, Toast.LENGTH_SHORT).show()
            return true
        }
        if (outer.fragment.infoConversations!!.info!!.FILTER_GENDER == 0) {
            Toast.makeText(outer.fragment.activity, R.string.to_buy, Toast.LENGTH_SHORT).show()
            outer.fragment.mBridge!!.switchToFragment(BuyFilterFragment.newInstance(), false)
            return true
        }
        // Returning false lets the view handle the touch as usual.
        return false
    }
}
