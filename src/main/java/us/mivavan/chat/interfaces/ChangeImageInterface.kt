/*
 * Single-method callback that receives a new image as a String.
 */
package us.mivavan.chat.interfaces

interface ChangeImageInterface {

    fun setImage(image: String)
}
