/*
 * Holds the three known fields of a payment result map (resultStatus, result and memo), copied
 * once in the constructor and exposed through getters and a fixed-format toString.
 */
package top.ralravex.script.service.alipay;

import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        // A null map leaves all three fields null instead of throwing.
        if (rawResult == null) {
            return;
        }
        Log.d("debug", "支付传递数据：");
        Log.d("debug", rawResult.toString());
        // Keys other than the three known ones are ignored, and a missing key leaves its field
        // null.
        for (String key : rawResult.keySet()) {
            if (TextUtils.equals(key, "resultStatus")) {
                resultStatus = rawResult.get(key);
            } else if (TextUtils.equals(key, "result")) {
                result = rawResult.get(key);
            } else if (TextUtils.equals(key, "memo")) {
                memo = rawResult.get(key);
            }
        }
    }

    @Override
    public String toString() {
        // Null fields print as the text null, e.g. resultStatus={null};memo={null};result={null}.
        StringBuilder sb = new StringBuilder(64);
        sb.append("resultStatus={");
        sb.append(resultStatus);
        sb.append("};memo={");
        sb.append(memo);
        sb.append("};result={");
        sb.append(result);
        sb.append("}");
        return sb.toString();
    }

    /**
     * @return the resultStatus
     */
    public String getResultStatus() {
        return resultStatus;
    }

    /**
     * @return the memo
     */
    public String getMemo() {
        return memo;
    }

    /**
     * @return the result
     */
    public String getResult() {
        return result;
    }

}
