/*
 * Contract a host offers its fragments: a back-press flag, a progress dialog and toolbar, fragment
 * switching, color lookup and an IabHelper instance.
 */
package us.mivavan.chat.interfaces

import android.app.ProgressDialog

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import us.mivavan.chat.util.IabHelper

interface Bridge {

    var backPressed: Boolean?

    val dialog: ProgressDialog?

    val toolbar: Toolbar?

    val iabHelper: IabHelper

    fun setDialog(res: Int)

    fun cleanBackStack()

    fun switchToFragment(fragment: Fragment, cleanBackStack: Boolean)

    fun getColorRes(colorId: Int): Int
}
