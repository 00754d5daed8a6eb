package app.auth;

import java.util.ArrayList;

/**
 * Reply of the package list: the MembershipPlan items, empty on failure.
 */
public final class PackageListResult {
    public final boolean success;
    public final String message;
    public final ArrayList<MembershipPlan> items;

    public PackageListResult(boolean success, String message, ArrayList<MembershipPlan> items) {
        this.success = success;
        this.message = message;
        this.items = items;
    }
}
