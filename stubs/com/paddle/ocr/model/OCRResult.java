/*
 * Stand-in for the PaddleOCR Android SDK (com.paddle.ocr), which no registry here serves and whose
 * detection and recognition models cannot be had here: the members that ocr/PaddleOCRBridge.kt,
 * js/Images.java and app/platform/serializers/DispatchFunction.kt call.
 */
package com.paddle.ocr.model;

/** One text line found: its text, the recognizer's confidence (0..1) and where it stands. */
public class OCRResult {

    private final String text;
    private final float confidence;
    private final OCRBox box;

    public OCRResult(String text, float confidence, OCRBox box) {
        this.text = text;
        this.confidence = confidence;
        this.box = box;
    }

    public String getText() {
        return text;
    }

    public float getConfidence() {
        return confidence;
    }

    public OCRBox getBox() {
        return box;
    }
}
