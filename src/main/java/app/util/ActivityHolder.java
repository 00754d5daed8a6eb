package app.util;

import org.json.JSONArray;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Alipay cashier statistic record: trade numbers of recent payments, keyed by out-trade number.
 * AppUtils loads it from and saves it to the "alipay_cashier_statistic_record" entry as a JSON
 * array of [outTradeNo, tradeNo] pairs.
 */
public final class ActivityHolder {
    public LinkedHashMap<String, String> records;

    public ActivityHolder() {
        records = new LinkedHashMap<>();
    }

    /**
     * An empty record whose map has the given initial capacity and iteration order (false keeps
     * insertion order).
     */
    public ActivityHolder(int initialCapacity, boolean accessOrder) {
        records = new LinkedHashMap<>(initialCapacity, 0.75f, accessOrder);
    }

    /**
     * The pairs in the map's iteration order, the form that AppUtils.loadStatisticRecord reads.
     */
    public String toJson() {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, String> entry : records.entrySet()) {
            JSONArray pair = new JSONArray();
            pair.put(entry.getKey());
            pair.put(entry.getValue());
            array.put(pair);
        }
        return array.toString();
    }
}
