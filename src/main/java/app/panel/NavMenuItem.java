package app.panel;

/** One switch row of the side panel: its name, icon and current state. */
public final class NavMenuItem {
    private final String name;
    private final int imageID;
    private final boolean checked;

    public NavMenuItem(String name, int imageID, boolean checked) {
        this.name = name;
        this.imageID = imageID;
        this.checked = checked;
    }

    public String getName() {
        return name;
    }

    public int getImageID() {
        return imageID;
    }

    public boolean getChecked() {
        return checked;
    }
}
