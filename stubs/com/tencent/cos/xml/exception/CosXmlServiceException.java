/*
 * Stand-in for the Tencent Cloud COS Android SDK (com.qcloud.cos:cos-android), which no registry
 * here serves: an error answer from COS, carrying the message of its error document.
 */
package com.tencent.cos.xml.exception;

public class CosXmlServiceException extends Exception {
    private final String errorMessage;

    public CosXmlServiceException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
