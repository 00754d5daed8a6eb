package script;

/** A step that is told when the work it waits for has completed. */
public interface ScriptFunction {
    void onComplete();
}
