/*
 * Stand-in for the PaddleOCR Android SDK (com.paddle.ocr), which no registry here serves and whose
 * detection and recognition models cannot be had here: the members that ocr/PaddleOCRBridge.kt,
 * js/Images.java and app/platform/serializers/DispatchFunction.kt call.
 */
package com.paddle.ocr.model;

import java.util.Collections;
import java.util.List;

/** The texts found in one image, in reading order. */
public class OCRRunResult {

    private final List<OCRResult> results;

    public OCRRunResult(List<OCRResult> results) {
        this.results = Collections.unmodifiableList(results);
    }

    public List<OCRResult> getResults() {
        return results;
    }
}
