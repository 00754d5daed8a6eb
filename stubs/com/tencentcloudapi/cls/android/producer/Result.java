/*
 * Stand-in for the Tencent Cloud CLS Android SDK, which no registry here serves: the outcome of one putLogs batch.
 */
package com.tencentcloudapi.cls.android.producer;

public class Result {

    private final boolean successful;
    private final String errorMessage;

    public Result(boolean successful, String errorMessage) {
        this.successful = successful;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
