/*
 * Mutable data holder for one row in a settings list. It holds a title, an icon resource id, a
 * description, a function type code, and whether the row has a switch along with its state. The
 * four-argument constructor always starts with no switch and the switch off. The empty constructor
 * leaves the strings null and the numbers and flags at their defaults, and hasSwitch has a setter
 * but no getter.
 */
package app.panel;

public final class SettingsItem {
    public int iconResId;
    public String title;
    public String description;
    public boolean hasSwitch;
    /**
     * A caller-defined code that this class only stores.
     */
    public int functionType;
    public boolean switchState;

    /**
     * The argument order is title, icon, type, description, which differs from the field order.
     */
    public SettingsItem(String title, int iconResId, int functionType, String description) {
        this.iconResId = iconResId;
        this.title = title;
        this.description = description;
        this.functionType = functionType;
        this.hasSwitch = false;
        this.switchState = false;
    }

    public String getDescription() {
        return this.description;
    }

    public int getFunctionType() {
        return this.functionType;
    }

    public int getIconResId() {
        return this.iconResId;
    }

    public boolean getSwitchState() {
        return this.switchState;
    }

    public String getTitle() {
        return this.title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFunctionType(int functionType) {
        this.functionType = functionType;
    }

    public void setHasSwitch(boolean hasSwitch) {
        this.hasSwitch = hasSwitch;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public void setSwitchState(boolean switchState) {
        this.switchState = switchState;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public SettingsItem() {
    }
}
