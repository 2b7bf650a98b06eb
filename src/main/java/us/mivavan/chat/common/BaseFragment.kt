/*
 * Base for app fragments: onCreate binds the host activity as a Bridge and caches the shared
 * Config.
 */
package us.mivavan.chat.common

import android.os.Bundle

import androidx.fragment.app.Fragment

import us.mivavan.chat.configuration.Config
import us.mivavan.chat.interfaces.Bridge

abstract class BaseFragment : Fragment() {
    var mBridge: Bridge? = null

    var config: Config? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the host activity does not implement Bridge; a null
        // activity gives null.
        mBridge = activity as Bridge?
        config = Config.instance
    }

    /**
     * Gets fragment tag.
     *
     * @return the fragment tag
     */
    abstract fun getFragmentTag(): String
}
