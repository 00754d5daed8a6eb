package engine;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * The Rhino context factory of one script run. Its contexts load classes through the app's class
 * loader, parse ES6, and check the runner every few thousand instructions, so that a stopped run
 * ends even inside a busy loop.
 */
public class JsContextFactory extends ContextFactory {
    private static final int INSTRUCTION_THRESHOLD = 10000;

    private final ScriptRunner runner;

    public JsContextFactory(android.content.Context context, ScriptRunner runner) {
        this.runner = runner;
        if (context != null) {
            initApplicationClassLoader(context.getClassLoader());
        }
    }

    @Override
    protected Context makeContext() {
        Context cx = super.makeContext();
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setInstructionObserverThreshold(INSTRUCTION_THRESHOLD);
        return cx;
    }

    @Override
    protected void observeInstructionCount(Context cx, int instructionCount) {
        if (runner != null && runner.isStopped()) {
            // An Error is not caught by the script's try/catch, so the run unwinds to its runner.
            throw new ScriptStoppedError();
        }
    }

    /** Thrown into a script whose runner was stopped. */
    public static final class ScriptStoppedError extends Error {
        public ScriptStoppedError() {
            super("脚本已停止");
        }
    }
}
