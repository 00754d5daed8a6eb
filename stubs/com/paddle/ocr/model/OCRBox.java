/*
 * Stand-in for the PaddleOCR Android SDK (com.paddle.ocr), which no registry here serves and whose
 * detection and recognition models cannot be had here: the members that ocr/PaddleOCRBridge.kt,
 * js/Images.java and app/platform/serializers/DispatchFunction.kt call.
 */
package com.paddle.ocr.model;

import android.graphics.PointF;

import java.util.Collections;
import java.util.List;

/** A text box as its four corners: top-left, top-right, bottom-right, bottom-left. */
public class OCRBox {

    private final List<PointF> points;

    public OCRBox(List<PointF> points) {
        this.points = Collections.unmodifiableList(points);
    }

    public List<PointF> getPoints() {
        return points;
    }
}
