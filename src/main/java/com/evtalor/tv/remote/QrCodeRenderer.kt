/*
 * Encodes a string as a square QR bitmap: ZXing builds a bit matrix of the requested size, then
 * every set module is painted black and every other pixel white.
 */
package com.evtalor.tv.remote

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QrCodeRenderer {
  fun render(value: String, size: Int): Bitmap {
    val hints = mapOf(
      EncodeHintType.MARGIN to 1,
      EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
      EncodeHintType.CHARACTER_SET to "UTF-8",
    )

    val matrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size, hints)
    return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
      for (y in 0 until size) {
        for (x in 0 until size) {
          // The matrix is indexed by column then row, the same x, y order setPixel takes.
          setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
      }
    }
  }
}
