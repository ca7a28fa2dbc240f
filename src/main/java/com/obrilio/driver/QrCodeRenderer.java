/*
 * Turns a text payload into a square black-on-white QR bitmap with ZXing, and for callers that
 * need a string, wraps that bitmap as a PNG data URL. create does the encoding and copies it pixel
 * by pixel, and toDataUrl builds on create. toDataUrl recycles its own bitmap, so only create
 * hands a live bitmap to its caller.
 */
package com.obrilio.driver;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.util.EnumMap;
import java.util.Map;

// Draws QR codes for the raster receipt and for generateQr.
final class QrCodeRenderer {

    private QrCodeRenderer() {}

    // A size x size black-on-white QR code; UTF-8 keeps Cyrillic payloads intact.
    static Bitmap create(String payload, int size) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // encode throws WriterException for a payload it cannot fit, and both methods pass it on.
        // The matrix it returns is at least size by size, so the loops below stay in range.
        BitMatrix matrix = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size, hints);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Pixels are filled row by row, so point (x, y) lands at y * size + x. For
                // example, with size 4 the point (1, 2) is index 9.
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    // The same image as a data:image/png;base64 URL.
    static String toDataUrl(String payload, int size) throws WriterException {
        Bitmap bitmap = create(payload, size);
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        } finally {
            // Recycling in finally frees the pixel memory even when compress fails. The Base64
            // string has already been built by then.
            bitmap.recycle();
        }
    }
}
