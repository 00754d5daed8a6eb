/*
 * Looks up dalvik.system.CloseGuard by reflection and wraps its get, open(String) and warnIfOpen
 * methods in a CloseGuard.
 */
package tls;

import java.lang.reflect.Method;

public final class CloseGuardLoader {
    public final CloseGuard get() {
        Method method;
        Method method2;
        Method method3;
        try {
            Class<?> cls = Class.forName("dalvik.system.CloseGuard");
            Method method4 = cls.getMethod("get", new Class[0]);
            method3 = cls.getMethod("open", new Class[]{String.class});
            method2 = cls.getMethod("warnIfOpen", new Class[0]);
            method = method4;
        } catch (Exception e) {
            method = null;
            method2 = null;
            method3 = null;
        }
        return new CloseGuard(method, method3, method2);
    }
}
