/*
 * Stand-in for the PaddleOCR Android SDK (com.paddle.ocr), which no registry here serves and whose
 * detection and recognition models cannot be had here: the members that ocr/PaddleOCRBridge.kt,
 * js/Images.java and app/platform/serializers/DispatchFunction.kt call.
 */
package com.paddle.ocr.postprocess;

import android.graphics.PointF;

import com.paddle.ocr.model.OCRBox;

/**
 * The sort keys of the reading order of text boxes: first the top edge, then the left edge.
 */
public final class BoxSorter {

    private BoxSorter() {
    }

    /** The top edge of a box: the smallest y of its corners. */
    public static Float firstSortKey(OCRBox box) {
        float top = Float.MAX_VALUE;
        for (PointF p : box.getPoints()) top = Math.min(top, p.y);
        return top;
    }

    /** The left edge of a box: the smallest x of its corners. */
    public static Float secondSortKey(OCRBox box) {
        float left = Float.MAX_VALUE;
        for (PointF p : box.getPoints()) left = Math.min(left, p.x);
        return left;
    }
}
