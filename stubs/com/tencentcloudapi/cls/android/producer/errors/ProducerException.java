/*
 * Stand-in for the Tencent Cloud CLS Android SDK, which no registry here serves: a batch the producer can't send.
 */
package com.tencentcloudapi.cls.android.producer.errors;

public class ProducerException extends Exception {

    public ProducerException(String message, Throwable cause) {
        super(message, cause);
    }
}
