package guide;

import compat.RomAdapter;

/** Lenovo and ZUK. */
public final class LenovoRomAdapter extends RomAdapter {
}
