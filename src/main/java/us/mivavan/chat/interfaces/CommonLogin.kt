/*
 * Login host contract: it keeps a current fragment that can be replaced, shows a progress dialog
 * from a message resource and resolves colors.
 */
package us.mivavan.chat.interfaces

import android.app.ProgressDialog

import androidx.fragment.app.Fragment

interface CommonLogin {

    var fragment: Fragment?

    val progressDialog: ProgressDialog?

    fun replaceFragment(fragment: Fragment)

    fun setProgressDialog(message: Int)

    fun getColorRes(colorId: Int): Int
}
