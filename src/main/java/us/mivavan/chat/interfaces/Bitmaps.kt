/*
 * Exposes one nullable, mutable Bitmap so implementers can hold an image.
 */
package us.mivavan.chat.interfaces

import android.graphics.Bitmap

interface Bitmaps {

    var bitmap: Bitmap?

}
