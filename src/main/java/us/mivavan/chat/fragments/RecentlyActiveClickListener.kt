/*
 * Toggles the recently-active check box only while that filter's flag is nonzero. Otherwise the
 * box is left unchanged. Accounts with a type above 0 get a purchase message and the buy screen;
 * the rest get a sign-up message.
 */
package us.mivavan.chat.fragments

import android.view.View
import android.widget.CheckedTextView
import android.widget.Toast
import us.mivavan.chat.R

class RecentlyActiveClickListener(
    private val outer: ConversationsResponseHandler
) : View.OnClickListener {

    override fun onClick(view: View?) {
        if (outer.fragment.infoConversations!!.info!!.FILTER_RECENTLY_ACTIVE != 0) {
            (view as CheckedTextView).toggle()
        } else {
            // Here the filter flag is checked first, and the account type only after it.
            if (outer.fragment.config!!.type > 0) {
                Toast.makeText(outer.fragment.activity, R.string.to_buy, Toast.LENGTH_SHORT).show()
                outer.fragment.mBridge!!.switchToFragment(BuyFilterFragment.newInstance(), false)
            } else {
                Toast.makeText(outer.fragment.activity, R.string.have_to_create_account, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
