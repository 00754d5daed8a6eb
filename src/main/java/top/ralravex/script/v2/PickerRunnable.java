/*
 * Defers one of three multi-argument calls: an include host's scheduled run, a wheel sheet format
 * pass, or a wheel sheet confirm. Eight Object slots are cast differently per kind, so the field
 * names fit only some branches. The typed constructor always makes kind 2 and fixes the slot types
 * for the confirm call. The generic constructor takes any kind and relies on the caller to place
 * matching types.
 */
package top.ralravex.script.v2;

import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.Set;

/**
 * Deferred call with up to eight arguments; {@code kind} picks the callback.
 */
public final class PickerRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object flags;
    public final Object sizes;
    public final Object pickerA;
    public final Object pickerB;
    public final Object pickerC;
    public final Object pickerD;

    /**
     * Values are stored in argument order, and no cast happens until run.
     */
    public PickerRunnable(Object owner, Object first, Object flags, Object sizes,
            Object pickerA, Object pickerB, Object pickerC, Object pickerD, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.flags = flags;
        this.sizes = sizes;
        this.pickerA = pickerA;
        this.pickerB = pickerB;
        this.pickerC = pickerC;
        this.pickerD = pickerD;
    }

    /**
     * Here owner is an int array and flags a boolean array, stored in the slots the default branch
     * casts them back from.
     */
    public PickerRunnable(boolean[] flags, int[] owner, NumberPicker first, int[] sizes,
            NumberPicker pickerA, NumberPicker pickerB, NumberPicker pickerC, NumberPicker pickerD) {
        this.kind = 2;
        this.flags = flags;
        this.owner = owner;
        this.first = first;
        this.sizes = sizes;
        this.pickerA = pickerA;
        this.pickerB = pickerB;
        this.pickerC = pickerC;
        this.pickerD = pickerD;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // For kind 0, flags, sizes and pickerA all hold boolean arrays, pickerB a Set,
                // pickerC the session and pickerD the page.
                V2Include.IncludeHost.runScheduled(
                        ((V2Include.IncludeHost) owner), ((LinearLayout) first),
                        ((boolean[]) flags), ((boolean[]) sizes), ((boolean[]) pickerA),
                        ((Set) pickerB),
                        ((V2Ui.Session) pickerC), ((V2Page) pickerD));
                return;
            case 1:
                // For kind 1, owner, pickerB and pickerD are Strings, first is an int array, sizes
                // is the host and pickerC is a TextView.
                V2PageRenderer.onWheelSheetFormat(
                        ((String) owner), ((int[]) first), ((JsonObject) flags),
                        ((V2PageRenderer.Host) sizes), ((JsonObject) pickerA),
                        ((String) pickerB), ((TextView) pickerC), ((String) pickerD));
                return;
            default:
                // Kind 2 and any other value reach here. The call's argument order differs from
                // the field order, with flags passed first.
                V2PageRenderer.onWheelSheetConfirm(((boolean[]) flags),
                        ((int[]) owner), ((NumberPicker) first),
                        ((int[]) sizes), ((NumberPicker) pickerA),
                        ((NumberPicker) pickerB), ((NumberPicker) pickerC),
                        ((NumberPicker) pickerD));
                return;
        }
    }
}
