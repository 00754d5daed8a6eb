/*
 * Holds three reflected methods of dalvik.system.CloseGuard (get, open and warnIfOpen) as built by
 * CloseGuardLoader, whose shared instance sits in LOADER.
 */
package tls;

import java.lang.reflect.Method;

public final class CloseGuard {
    public final Method getMethod;
    public final Method openMethod;
    public final Method warnIfOpenMethod;
    public static final CloseGuardLoader LOADER = new CloseGuardLoader();

    public CloseGuard(Method getMethod, Method openMethod, Method warnIfOpenMethod) {
        this.getMethod = getMethod;
        this.openMethod = openMethod;
        this.warnIfOpenMethod = warnIfOpenMethod;
    }
}
