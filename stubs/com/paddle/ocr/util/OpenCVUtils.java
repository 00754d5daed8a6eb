/*
 * Stand-in for the PaddleOCR Android SDK (com.paddle.ocr), which no registry here serves and whose
 * detection and recognition models cannot be had here: the members that ocr/PaddleOCRBridge.kt,
 * js/Images.java and app/platform/serializers/DispatchFunction.kt call.
 */
package com.paddle.ocr.util;

import android.content.Context;

import org.opencv.android.OpenCVLoader;

/** Loads OpenCV's native library (opencv_java4) through the OpenCV Android package. */
public final class OpenCVUtils {

    private OpenCVUtils() {
    }

    /** True when the native library is loaded; false when this platform has none. */
    public static boolean init(Context context) {
        return OpenCVLoader.initLocal();
    }
}
