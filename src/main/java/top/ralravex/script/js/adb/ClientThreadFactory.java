/*
 * Lets an executor create its threads through AdbClient.newDaemonReadThread.
 */
package top.ralravex.script.js.adb;

import java.util.concurrent.ThreadFactory;

public final class ClientThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return AdbClient.newDaemonReadThread(runnable);
    }
}
