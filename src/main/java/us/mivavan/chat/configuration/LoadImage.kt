/*
 * Prepares chat images and sends them to S3. getResizedBitmap caps a bitmap's longer side at 1280
 * pixels, and getNameImage builds a name from the millisecond clock plus random characters.
 * startLoader writes the bitmap as a JPEG into app storage, queues its upload, and returns the
 * TransferObserver through which callers follow progress. One shared instance is handed out by
 * getInstance.
 */
package us.mivavan.chat.configuration

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.Random

class LoadImage {
    fun getNameImage(): String {
        val chars = "0123456789ABCDE"
        val random = Random()
        // Ten characters are drawn from a 15-symbol alphabet and appended to the clock value, so
        // timeInMillis 1234 with draws "0A1B2C3D4E" gives "12340A1B2C3D4E".
        val text = (0..9).map { chars[random.nextInt(chars.length)] }.joinToString("")
        val c = Calendar.getInstance()
        return c.timeInMillis.toString() + text
    }


    fun startLoader(context: Context, folder: String, name: String, bitmap: Bitmap): TransferObserver {
        val credentialsProvider = CognitoCachingCredentialsProvider(context, "YOUR_COGNITO_IDENTITY_POOL_ID", Regions.EU_CENTRAL_1)
        val clientConfiguration = ClientConfiguration()
        clientConfiguration.setConnectionTimeout(20000)
        clientConfiguration.setSocketTimeout(20000)
        clientConfiguration.signerOverride = "AWSS3V4SignerType"

        val s3Client = AmazonS3Client(credentialsProvider, clientConfiguration)
        s3Client.setRegion(Region.getRegion(Regions.EU_CENTRAL_1))
        val transferUtility = TransferUtility(s3Client, context)
        val directory = context.filesDir
        // The JPEG under filesDir is the upload source, and a later call with the same name
        // overwrites it.
        val file = File(directory, "$name.jpg")

        try {
            val out = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
            out.flush()
            out.close()

        } catch (e: Exception) {
            // A failed write is only logged, and the upload below is still queued for whatever
            // file exists.
            Log.e(context.javaClass.simpleName, "Error writing bitmap", e)

        }

        // The key joins folder and name with no separator, so folder must end with its own slash
        // to act as a directory.
        return transferUtility.upload("random-chat", "$folder$name.jpg", file)
    }

    fun getResizedBitmap(image: Bitmap): Bitmap {
        var width = image.width
        var height = image.height

        // The ratio is a float, so a square image has ratio exactly 1, takes the else branch and
        // becomes 1280x1280.
        val bitmapRatio = width.toFloat() / height.toFloat()
        val MAX_WIDTH = 1280
        val MAX_HEIGHT = 1280
        // The longer side becomes 1280: 2560x1920 becomes 1280x960 and 1920x2560 becomes 960x1280.
        // An image that already fits is kept as it is.
        if (width <= MAX_WIDTH && height <= MAX_HEIGHT) return image
        if (bitmapRatio > 1) {
            width = MAX_WIDTH
            // The result is truncated by toInt, so 3000x2000 has ratio 1.5 and becomes 1280x853.
            height = (width / bitmapRatio).toInt()
        } else {
            height = MAX_HEIGHT
            width = (height * bitmapRatio).toInt()
        }
        return Bitmap.createScaledBitmap(image, width, height, true)
    }

    companion object {
        private var instance: LoadImage? = null

        fun getInstance(): LoadImage {
            if (instance == null)
                instance = LoadImage()
            return instance!!
        }
    }
}
