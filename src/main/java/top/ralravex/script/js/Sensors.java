/*
 * Exposes device sensors to scripts. Names or "type_N" strings are normalized and mapped to
 * Android sensor types, and register attaches a SensorListener to that type's default sensor,
 * stored under the normalized name so a later register or unregister with the same name replaces
 * or removes it. The static catalog and the device list let scripts discover names, and has probes
 * availability. Every constructed instance joins a global set so closeAll can detach all listeners
 * at once; register and unregister are synchronized per instance.
 */
package top.ralravex.script.js;

import Messages.ErrorFormatter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

/**
 * 传感器。支持按名称或类型号注册回调。
 */
public class Sensors {
    private static final String TAG = "Sensors";
    /**
     * Concurrent set of every constructed instance; closeAll snapshots it before detaching
     * listeners and then empties it.
     */
    private static final Set<Sensors> INSTANCES = Collections.newSetFromMap(new ConcurrentHashMap<Sensors, Boolean>());
    /**
     * Static descriptions returned by catalog; every type and alias here is also accepted by
     * typeOf, so the two must be edited together.
     */
    private static final CatalogEntry[] CATALOG = new CatalogEntry[] {
        new CatalogEntry("accelerometer", new String[] { "acc" },
            "加速度计（含重力）", "values[0]=x, [1]=y, [2]=z，单位 m/s²"),
        new CatalogEntry("gyroscope", new String[] { "gyro" },
            "陀螺仪（角速度）", "values[0]=x, [1]=y, [2]=z，单位 rad/s"),
        new CatalogEntry("light", new String[] { "light_sensor" },
            "环境光", "values[0]=光照强度，单位 lx"),
        new CatalogEntry("proximity", new String[0],
            "距离/接近（常用于听筒遮挡）",
            "values[0]=距离 cm；部分机型仅远/近两档"),
        new CatalogEntry("magnetic_field", new String[] { "magnetic", "magnetometer" },
            "磁场（磁力计）", "values[0]=x, [1]=y, [2]=z，单位 μT"),
        new CatalogEntry("gravity", new String[0],
            "重力加速度", "values[0]=x, [1]=y, [2]=z，单位 m/s²"),
        new CatalogEntry("linear_acceleration", new String[0],
            "线性加速度（已扣除重力）",
            "values[0]=x, [1]=y, [2]=z，单位 m/s²"),
        new CatalogEntry("rotation_vector", new String[0],
            "旋转矢量（姿态）",
            "values[0..2]=旋转矢量分量，[3]=可选标量"),
        new CatalogEntry("step_counter", new String[0],
            "计步累计（开机以来步数）",
            "values[0]=累计步数；Android 10+ 需 ACTIVITY_RECOGNITION"),
        new CatalogEntry("step_detector", new String[0],
            "单步检测（每走一步触发）",
            "values[0]=1.0 表示一步；Android 10+ 需 ACTIVITY_RECOGNITION"),
        new CatalogEntry("pressure", new String[0], "气压",
            "values[0]=气压，单位 hPa"),
        new CatalogEntry("humidity", new String[] { "relative_humidity" },
            "相对湿度", "values[0]=湿度，单位 %"),
        new CatalogEntry("temperature", new String[] { "ambient_temperature" },
            "环境温度", "values[0]=温度，单位 ℃"),
    };
    private final Context context;
    private final Scriptable scope;
    private final SensorManager sensorManager;
    /**
     * Maps a normalized name to its active listener: at most one per name, but distinct names such
     * as "acc" and "accelerometer" hold separate listeners on the same sensor.
     */
    private final Map<String, Registered> registered = new ConcurrentHashMap<String, Registered>();

    /**
     * Pairs a registered listener with the sensor it was attached to; unregistering uses only the
     * listener.
     */
    public static final class Registered {
        final SensorEventListener listener;
        final Sensor sensor;

        public Registered(SensorEventListener listener, Sensor sensor) {
            this.listener = listener;
            this.sensor = sensor;
        }
    }

    /** 可用传感器描述（供脚本查询）。 */
    public static final class CatalogEntry {
        final String type;
        final String[] aliases;
        final String description;
        final String values;

        public CatalogEntry(String type, String[] aliases, String description, String values) {
            this.type = type;
            this.aliases = aliases;
            this.description = description;
            this.values = values;
        }
    }

    public Sensors(Context context, Scriptable scope) {
        // The application context is stored rather than the caller's; if getSystemService yields
        // null, has is false, list is empty and register returns false.
        this.context = context.getApplicationContext();
        this.scope = scope;
        this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        // Added globally so closeAll can reach this instance; it stays in the set until closeAll
        // clears it.
        INSTANCES.add(this);
    }

    /** 供回调监听器取得脚本作用域。 */
    public static Scriptable scopeOf(Sensors sensors) {
        return sensors.scope;
    }

    /** 注销所有实例的传感器回调。 */
    public static void closeAll() {
        // Iterates a copy and swallows each failure so one instance's error does not stop the rest
        // from being detached.
        for (Sensors sensors : new ArrayList<Sensors>(INSTANCES)) {
            try {
                sensors.unregisterAll();
            } catch (Exception ignored) {}
        }
        INSTANCES.clear();
    }

    /**
     * Reverse of typeOf for list output: known types give the catalog's canonical name, and any
     * other type is passed to ErrorFormatter.concat with the "type_" prefix.
     */
    private static String aliasOf(int type) {
        switch (type) {
            case Sensor.TYPE_ACCELEROMETER: return "accelerometer";
            case Sensor.TYPE_GYROSCOPE: return "gyroscope";
            case Sensor.TYPE_LIGHT: return "light";
            case Sensor.TYPE_PROXIMITY: return "proximity";
            case Sensor.TYPE_MAGNETIC_FIELD: return "magnetic_field";
            case Sensor.TYPE_GRAVITY: return "gravity";
            case Sensor.TYPE_LINEAR_ACCELERATION: return "linear_acceleration";
            case Sensor.TYPE_ROTATION_VECTOR: return "rotation_vector";
            case Sensor.TYPE_PRESSURE: return "pressure";
            case Sensor.TYPE_RELATIVE_HUMIDITY: return "humidity";
            case Sensor.TYPE_AMBIENT_TEMPERATURE: return "temperature";
            case 19: return "step_counter";
            case 18: return "step_detector";
            default: return ErrorFormatter.concat(type, "type_");
        }
    }

    public NativeArray catalog() {
        // Builds fresh JavaScript objects on every call, so a script editing the result does not
        // alter CATALOG.
        NativeArray array = new NativeArray(CATALOG.length);
        for (int i = 0; i < CATALOG.length; i++) {
            CatalogEntry entry = CATALOG[i];
            NativeObject item = new NativeObject();
            item.put("type", item, entry.type);
            NativeArray aliases = new NativeArray(entry.aliases.length);
            for (int j = 0; j < entry.aliases.length; j++) {
                aliases.put(j, aliases, entry.aliases[j]);
            }
            item.put("aliases", item, aliases);
            item.put("description", item, entry.description);
            item.put("values", item, entry.values);
            array.put(i, array, item);
        }
        return array;
    }

    /** 当前设备是否可用该传感器类型。 */
    public boolean has(String name) {
        // True only when the name maps to a type and the device reports a default sensor for it.
        return resolve(name) != null;
    }

    /** 返回当前设备可用的传感器别名列表。 */
    public NativeArray list() {
        NativeArray array = new NativeArray(0L);
        if (sensorManager == null) return array;
        // One entry per sensor the device reports, so a type with several sensors appears more
        // than once.
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        int index = 0;
        for (Sensor sensor : sensors) {
            array.put(index++, array, aliasOf(sensor.getType()));
        }
        return array;
    }

    /** 注册 value 变化回调。传感器不存在、权限不足或注册失败时返回 false。 */
    public synchronized boolean register(String name, Object callback) {
        return register(name, callback, 0);
    }

    /** 注册 value 变化回调，并用毫秒数设置采样间隔（不大于 0 时使用 SENSOR_DELAY_UI）。 */
    public synchronized boolean register(String name, Object callback, double periodMs) {
        // Only a non-function callback throws; every other failure below returns false.
        if (!(callback instanceof Callable)) {
            throw new IllegalArgumentException("callback 必须是函数");
        }
        Callable callable = (Callable) callback;
        if (sensorManager == null) return false;
        Sensor sensor = resolve(name);
        if (sensor == null) {
            Log.w(TAG, "传感器不存在: " + name);
            return false;
        }
        if (!hasRequiredPermission(sensor.getType())) {
            Log.w(TAG, "传感器权限不足: " + name + "（计步类需 ACTIVITY_RECOGNITION）");
            return false;
        }
        // Keyed by the normalized name, so " Gyro " and "gyro" share a slot; any listener already
        // under that key is removed first, so re-registering replaces rather than stacks.
        String key = normalize(name);
        unregister(key);
        SensorListener listener = new SensorListener(this, key, callable);
        // Milliseconds become microseconds: 20 ms gives 20000 µs, while 0 or any negative value
        // falls back to SENSOR_DELAY_UI.
        int samplingPeriodUs = periodMs <= 0 ? SensorManager.SENSOR_DELAY_UI
            : (int) Math.max(periodMs * 1000, 0);
        boolean ok = sensorManager.registerListener(listener, sensor, samplingPeriodUs);
        // The entry is stored only when the system accepted the listener, so a failed call leaves
        // no slot behind.
        if (ok) registered.put(key, new Registered(listener, sensor));
        return ok;
    }

    private boolean hasRequiredPermission(int type) {
        // Before API 29 no runtime permission is checked; from 29 on, only the step counter and
        // step detector need ACTIVITY_RECOGNITION granted.
        if (Build.VERSION.SDK_INT < 29) return true;
        if (type != Sensor.TYPE_STEP_COUNTER && type != Sensor.TYPE_STEP_DETECTOR) {
            return true;
        }
        return PermissionChecker.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION)
            == PackageManager.PERMISSION_GRANTED;
    }

    /** 停止监听该传感器。 */
    public synchronized void unregister(String name) {
        if (name == null || sensorManager == null) return;
        // The name is normalized here too, so scripts may pass the same spelling they used in
        // register; an unknown name does nothing.
        Registered registered = this.registered.remove(
            normalize(name)
        );

        if (registered != null) {
            try {
                sensorManager.unregisterListener(registered.listener);
            } catch (Exception ignored) {}
        }
    }

    /** 停止所有传感器回调。 */
    public synchronized void unregisterAll() {
        if (sensorManager == null) {
            registered.clear();
            return;
        }
        // Detaches from a snapshot of the values, then clears the map so every slot is dropped
        // even if an unregisterListener call threw.
        List<Registered> all = new ArrayList<Registered>(registered.values());
        for (Registered item : all) {
            try {
                sensorManager.unregisterListener(item.listener);
            } catch (Exception ignored) {}
        }
        registered.clear();
    }

    private Sensor resolve(String name) {
        if (sensorManager == null || name == null) return null;
        // Example: "type_5" passes through normalize unchanged and typeOf parses 5; unknown names
        // and negatives such as "type_-1" are rejected before reaching SensorManager.
        int type = typeOf(normalize(name));
        if (type < 0) return null;
        return sensorManager.getDefaultSensor(type);
    }

    private static String normalize(String name) {
        // Trims, lowercases with the US locale so the result does not depend on device language,
        // and maps hyphens and spaces to underscores: " Magnetic-Field " becomes "magnetic_field".
        // A null name would throw, so callers check first.
        return name.trim().toLowerCase(java.util.Locale.US)
            .replace('-', '_').replace(' ', '_');
    }

    /** 解析传感器名称（支持 accelerometer/gyroscope/proximity 等）或数字类型号。 */
    private static int typeOf(String name) {
        switch (name) {
            case "acc": case "accelerometer": return Sensor.TYPE_ACCELEROMETER;
            case "gyro": case "gyroscope": return Sensor.TYPE_GYROSCOPE;
            case "light_sensor": case "light": return Sensor.TYPE_LIGHT;
            case "proximity": return Sensor.TYPE_PROXIMITY;
            case "magnetic": case "magnetic_field":
            case "magnetometer": return Sensor.TYPE_MAGNETIC_FIELD;
            case "gravity": return Sensor.TYPE_GRAVITY;
            case "linear_acceleration": return Sensor.TYPE_LINEAR_ACCELERATION;
            case "rotation_vector": return Sensor.TYPE_ROTATION_VECTOR;
            case "pressure": return Sensor.TYPE_PRESSURE;
            case "relative_humidity":
            case "humidity": return Sensor.TYPE_RELATIVE_HUMIDITY;
            case "ambient_temperature":
            case "temperature": return Sensor.TYPE_AMBIENT_TEMPERATURE;
            case "step_counter": return 19;
            case "step_detector": return 18;
        }

        // Fallback accepts any integer after "type_"; "type_x" fails to parse and yields -1.
        if (name.startsWith("type_")) {
            try {
                return Integer.parseInt(name.substring(5));
            } catch (NumberFormatException ignored) {}
        }

        return -1;
    }
}
