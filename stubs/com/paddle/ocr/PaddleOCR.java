/*
 * Stand-in for the PaddleOCR Android SDK (com.paddle.ocr), which no registry here serves and whose
 * detection and recognition models cannot be had here: the members that ocr/PaddleOCRBridge.kt,
 * js/Images.java and app/platform/serializers/DispatchFunction.kt call. The engine is a plain
 * stand-in that finds no text; the result types and the box sort keys do their real work.
 */
package com.paddle.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.paddle.ocr.model.OCRRunResult;

import java.util.Collections;

/** An OCR engine. This stand-in has no models, so every image comes back with no text found. */
public class PaddleOCR {

    private PaddleOCR() {
    }

    public static PaddleOCR create(Context context) {
        return new PaddleOCR();
    }

    public OCRRunResult recognize(Bitmap bitmap) {
        return new OCRRunResult(Collections.emptyList());
    }

    /** Decodes an encoded image (PNG, JPEG, ...) and recognizes it. */
    public OCRRunResult recognize(byte[] imageBytes) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        if (bitmap == null) {
            throw new IllegalArgumentException("not a decodable image (" + imageBytes.length + " bytes)");
        }
        try {
            return recognize(bitmap);
        } finally {
            bitmap.recycle();
        }
    }
}
