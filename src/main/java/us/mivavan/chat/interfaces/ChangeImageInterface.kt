package us.mivavan.chat.interfaces

interface ChangeImageInterface {

    /**
     * The image is passed as its URL, not as a Bitmap.
     */
    fun setImage(url: String)
}
