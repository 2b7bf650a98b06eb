/*
 * Callback for buying an item; implementations may throw IabHelper.IabAsyncInProgressException,
 * which callers must handle.
 */
package us.mivavan.chat.interfaces

import us.mivavan.chat.util.IabHelper

interface Buy {

    @Throws(IabHelper.IabAsyncInProgressException::class)
    fun bought(item: Int)

}
