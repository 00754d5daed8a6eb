package compat;

/**
 * What a phone maker's system needs before the app may run in the background; AppUtils2.getRomAdapter
 * picks one by brand, and a non-null adapter means the user should be guided to allow auto-start.
 */
public abstract class RomAdapter {
    /** Whether the guide should open the maker's auto-start settings. */
    public boolean gotoAutoStart = true;
    /** Whether the guide should open the maker's background-activity settings. */
    public boolean gotoBgManage = true;
}
