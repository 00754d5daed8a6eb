/*
 * Thin static wrappers over newer platform calls: writing a Bluetooth GATT characteristic with the
 * default write type, building a TextSnapshot, casting an object to OnBackInvokedCallback and
 * registering a back callback.
 */
package accessibility;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.view.inputmethod.SurroundingText;
import android.view.inputmethod.TextSnapshot;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class CompatHelper {

  /**
   * Passes the value bytes directly with WRITE_TYPE_DEFAULT and returns the int status code from
   * the platform call.
   */
  public static int writeCharacteristicCompat(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
    return gatt.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
  }

  public static TextSnapshot createTextSnapshot(
      SurroundingText surroundingText, int compositionStart, int compositionEnd, int cursorCapsMode) {
    return new TextSnapshot(surroundingText, compositionStart, compositionEnd, cursorCapsMode);
  }

  /**
   * Plain cast: an object that is not an OnBackInvokedCallback throws ClassCastException here.
   */
  public static OnBackInvokedCallback toBackCallback(Object object) {
    return (OnBackInvokedCallback) object;
  }

  public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
    // PRIORITY_OVERLAY puts this callback ahead of default-priority callbacks.
    dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
  }
}
