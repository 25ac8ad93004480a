/*
 * Background job that renders a Mem id as a QR code, saves it as a PNG in app storage and returns
 * the file URI. doWork reads arg_memid and builds a link from it, adding a referral part when the
 * user is authenticated. It renders the link with textToQRCode, saves it with writeBitmapToFile
 * and returns the URI under arg_url for PostersViewModel. A missing id, a failed encode or an
 * empty URI ends in Result.failure().
 */
package obmevio.omega.pages.details

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import obmevio.common.R
import obmevio.omega.sebebe.Person
import java.io.File
import java.io.FileOutputStream

class QRCodeGeneratorWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    /**
     * Subfolder of filesDir that holds the generated images.
     */
    private val OUTPUT_PATH = "QRCodes"


    override fun doWork(): Result {
        val memId = inputData.getString("arg_memid")
        memId?.let {
            val referralLink = "https://app.example/d/$memId${
                if (Person.isAuthenticated())
                    ";referral/${Person.IAM.id()}"
                else ""
            }"
            val bitmap = textToQRCode(referralLink)
            if (bitmap != null) {
                val uri = writeBitmapToFile(applicationContext, bitmap, memId)
                if (TextUtils.isEmpty(uri)) return Result.failure()

                // Create output data to get back to view model
                val outputData = Data.Builder()
                    .putString("arg_url", uri)
                    .build()
                return Result.success(outputData)
            }
        }
        return Result.failure()
    }

    private fun writeBitmapToFile(applicationContext: Context, bitmap: Bitmap, memID: String): String? {
        // One file per Mem id, so id abc becomes QRCodes/abc.png, and a later run for the same id
        // overwrites it.
        val name = String.format("%s.png", memID)
        val outputDir = File(applicationContext.filesDir, OUTPUT_PATH)
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }
        val outputFile = File(outputDir, name)
        // use closes the stream even if compress throws.
        FileOutputStream(outputFile).use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */, out)
        }
        return Uri.fromFile(outputFile).toString()
    }

    private fun textToQRCode(url: String): Bitmap? {
        val bitMatrix: BitMatrix;
        try {
            // Encodes at 500 by 500. An IllegalArgumentException becomes a null bitmap, which
            // doWork treats as failure.
            bitMatrix = MultiFormatWriter().encode(
                url, BarcodeFormat.QR_CODE,
                500, 500, null
            );
        } catch (e: IllegalArgumentException) {
            return null
        }
        applicationContext.resources?.let { resources ->
            val bitMatrixWidth = bitMatrix.width
            val bitMatrixHeight = bitMatrix.height
            // Pixels are stored row by row: (x, y) sits at y * width + x, so in a 500-wide matrix
            // (3, 2) is index 1003. Set modules are black and the rest gray.
            val pixels = IntArray(bitMatrixWidth * bitMatrixHeight)
            val black = resources.getColor(R.color.black)// black
            val gray = resources.getColor(R.color.gray)// gray

            for (y in 0 until bitMatrixHeight) {
                val offset = y * bitMatrixWidth
                for (x in 0 until bitMatrixWidth) {
                    pixels[offset + x] = if (bitMatrix.get(x, y)) black else gray
                }
            }
            val bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, bitMatrixWidth, 0, 0, bitMatrixWidth, bitMatrixHeight)
            return bitmap
        }
        return null
    }

}
