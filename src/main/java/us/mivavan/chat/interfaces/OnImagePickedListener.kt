/*
 * Callback that receives a picked Bitmap; because it extends Parcelable, a listener can be placed
 * in a Bundle or Intent.
 */
package us.mivavan.chat.interfaces

import android.graphics.Bitmap
import android.os.Parcelable

interface OnImagePickedListener : Parcelable {

    fun onImagePicked(bitmap: Bitmap)

}
