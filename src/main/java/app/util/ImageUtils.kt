package app.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Re-encodes the photo as JPEG in place, lowering the quality until it fits in [maxBytes] (or the
 * quality reaches 10).
 */
fun compress(file: File, maxBytes: Int) {
    val bitmap = BitmapFactory.decodeFile(file.path) ?: return
    val out = ByteArrayOutputStream()
    var quality = 100
    do {
        out.reset()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        quality -= 10
    } while (out.size() > maxBytes && quality >= 10)
    file.writeBytes(out.toByteArray())
}

object QrCodeUtils {
    /** The QR code of [text], black on white. */
    fun createQrBitmap(text: String, size: Int = 600): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}
