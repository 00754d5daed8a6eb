/*
 * Stand-in for the Tencent Cloud CLS Android SDK, which no registry here serves: told once a putLogs batch is
 * sent or has failed.
 */
package com.tencentcloudapi.cls.android.producer;

public interface Callback {

    void onCompletion(Result result);
}
