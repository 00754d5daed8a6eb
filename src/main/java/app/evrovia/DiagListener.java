/*
 * Callbacks that diagnose drives for each probe: onStart, then onSuccess or onFail, then onFinish
 * after the last one.
 */
package app.evrovia;

import java.util.List;

public interface DiagListener {
    void onStart(DiagType type);

    void onSuccess(DiagResult result);

    void onFail(DiagResult result);

    void onFinish(List<DiagResult> results);
}
