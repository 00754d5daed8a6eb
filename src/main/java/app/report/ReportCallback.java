/*
 * Receives the CLS producer's completion result for one putLogs call and logs the sent map at
 * debug level, or the error message and map on failure.
 */
package app.report;

import android.util.Log;

import com.tencentcloudapi.cls.android.producer.Callback;
import com.tencentcloudapi.cls.android.producer.Result;

import java.util.Map;

public final class ReportCallback implements Callback {
    /**
     * The map passed to putLogs, kept only to appear in the log lines.
     */
    public final Map data;
    public ReportCallback(Map data)
    {
        this.data = data;
    }

    @Override
    public void onCompletion(Result result) {
        if (result.isSuccessful()) {
            Log.d("ClsReporter", "report sent: " + data);
        } else {
            Log.e("ClsReporter", "report failed: " + result.getErrorMessage() + " " + data);
        }
    }
}
