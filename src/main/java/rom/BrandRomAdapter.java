package rom;

import compat.RomAdapter;

/**
 * The adapter for a maker known by code: 12 Huawei/Honor, 13 Meizu, 14 Nubia, 15 Samsung, 16 vivo,
 * 17 Xiaomi.
 */
public final class BrandRomAdapter extends RomAdapter {
    public final int brand;

    public BrandRomAdapter(int brand) {
        this.brand = brand;
    }
}
