/*
 * ThreadFactory whose mode chooses who builds the thread: 0 delegates to
 * FloatService.newNetworkThread and any other value to AiScriptExecutor.newThread, each given the
 * Runnable to run.
 */
package top.ralravex.script.service;

import java.util.concurrent.ThreadFactory;

import top.ralravex.script.service.http.AiScriptExecutor;

public final class ServiceThreadFactory implements ThreadFactory {

    public final int mode;

    public ServiceThreadFactory(int mode) {
        this.mode = mode;
    }

    @Override
    public final Thread newThread(Runnable thread) {
        return switch (mode) {
            case 0 -> FloatService.newNetworkThread(thread);
            default -> AiScriptExecutor.newThread(thread);
        };
    }
}
