/*
 * Turns each sensor reading into a JavaScript object with values, timestamp, accuracy and the
 * registered name, then calls the stored script function through the global Rhino ContextFactory
 * using the owning Sensors scope. Readings are dropped while that factory is missing or sealed.
 */
package top.ralravex.script.js;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

class SensorListener implements SensorEventListener {
    final Sensors sensors;
    final String key;
    final Callable callable;

    SensorListener(Sensors sensors, String key, Callable callable) {
        this.sensors = sensors;
        this.key = key;
        this.callable = callable;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        ContextFactory factory = ContextFactory.getGlobal();
        if (factory == null || factory.isSealed()) return;
        NativeObject item = new NativeObject();
        NativeArray values = new NativeArray(event.values.length);
        for (int i = 0; i < event.values.length; i++) {
            // Floats are widened to double so scripts receive plain JavaScript numbers.
            values.put(i, values, (double) event.values[i]);
        }

        item.put("values", item, values);
        item.put("timestamp", item, event.timestamp);
        item.put("accuracy", item, event.accuracy);
        // This is the normalized registration name, such as "acc", not the catalog type.
        item.put("type", item, key);

        Callable callback = callable;
        try {
            factory.call(cx -> {
                // The scope is both the call scope and this; a callback that throws is only logged
                // and does not escape onSensorChanged.
                callback.call(cx, Sensors.scopeOf(sensors), Sensors.scopeOf(sensors), new Object[] { item });
                return null;
            });
        } catch (Exception e) {
            Log.w("Sensors", "sensor callback failed: " + e.getMessage());
        }
    }
}
