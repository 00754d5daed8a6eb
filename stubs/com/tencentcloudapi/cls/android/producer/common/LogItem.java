/*
 * Stand-in for the Tencent Cloud CLS Android SDK, which no registry here serves: one log entry, its time and its
 * key/value fields in the order they were pushed.
 */
package com.tencentcloudapi.cls.android.producer.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogItem {

    public final long mLogTime = System.currentTimeMillis() / 1000;
    public final Map<String, String> mContents = new LinkedHashMap<>();

    public void PushBack(String key, String value) {
        mContents.put(key, value);
    }
}
