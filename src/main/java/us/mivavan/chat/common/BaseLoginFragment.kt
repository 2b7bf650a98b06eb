/*
 * Like BaseFragment for login screens, but onCreate binds the host activity as CommonLogin.
 */
package us.mivavan.chat.common

import android.os.Bundle

import androidx.fragment.app.Fragment

import us.mivavan.chat.configuration.Config
import us.mivavan.chat.interfaces.CommonLogin

abstract class BaseLoginFragment : Fragment() {
    var bridge: CommonLogin? = null

    /**
     * Only this class and its subclasses can reassign config.
     */
    var config: Config? = null
        protected set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException when the host activity does not implement CommonLogin.
        bridge = activity as CommonLogin?
        config = Config.instance
    }

}
