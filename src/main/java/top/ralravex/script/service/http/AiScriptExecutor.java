package top.ralravex.script.service.http;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import top.ralravex.script.js.Engines;
import top.ralravex.script.service.FloatService;
import top.ralravex.script.service.ServiceThreadFactory;

/**
 * Runs a script that a client posted to the node viewer's HTTP server (for example one that an AI
 * assistant wrote after reading the node tree). Scripts are handed to the engine from one daemon
 * thread, so every posted script has the same launching thread whatever HTTP thread received it.
 */
public final class AiScriptExecutor {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ServiceThreadFactory(1));

    private AiScriptExecutor() {
    }

    public static Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "ralravex-ai-script");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Returns false, without running anything, while another main script runs.
     */
    public static boolean execute(Context context, String name, String code) {
        if (FloatService.isRunning == 1) {
            return false;
        }
        EXECUTOR.execute(() -> {
            Log.d("debug", "执行HTTP提交的脚本：" + name);
            new Engines(context).executeScriptStr(name, code);
        });
        return true;
    }
}
