package device;

import compat.RomAdapter;

/** OPPO, OnePlus and realme; these also have a floating-window permission screen. */
public final class OppoRomAdapter extends RomAdapter {
    /** Whether the guide should also open the floating-window permission screen. */
    public boolean showWindowBehavior = true;
}
