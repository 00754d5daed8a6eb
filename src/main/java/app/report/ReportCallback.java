package app.report;

import com.tencentcloudapi.cls.android.producer.Callback;

import java.util.Map;

/**
 * Keeps the sent field map together with its putLogs call.
 */
public final class ReportCallback implements Callback {
    public final Map data;
    public ReportCallback(Map data)
    {
        this.data = data;
    }
}
