/*
 * Runs when AdbLocalMdns's delayed retry fires and restarts its shared resolve queue.
 */
package top.ralravex.script.js.adb;

public final class PumpResolveTask implements Runnable {
    @Override
    public final void run() {
        AdbLocalMdns.resumeResolve();
    }
}
