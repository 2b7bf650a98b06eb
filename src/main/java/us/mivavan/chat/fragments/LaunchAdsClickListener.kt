/*
 * On click, starts the ad launcher and then shows the fragment's dialog.
 */
package us.mivavan.chat.fragments

import android.view.View

class LaunchAdsClickListener(
    private val outer: ConversationsResponseHandler
) : View.OnClickListener {

    override fun onClick(view: View?) {
        outer.fragment.launchAds!!.launch()
        outer.fragment.dialog!!.show()
    }
}
