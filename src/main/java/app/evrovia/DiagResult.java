/*
 * Outcome of one probe: the constructor used sets success, so a failure holds only an exception
 * and a success holds only a result object.
 */
package app.evrovia;

public final class DiagResult {
    public final DiagType type;
    public final boolean success;
    public Object result;
    public Exception exception;

    /**
     * An Exception-typed argument selects this overload, which is why diagnose casts success
     * payloads to Object.
     */
    public DiagResult(DiagType type, Exception ex){
        this.type = type;
        this.success = false;
        this.exception = ex;
    }

    public DiagResult(DiagType type, Object result) {
        this.type = type;
        this.success = true;
        this.result = result;
    }

    public Exception getException() {
        return exception;
    }

    public Object getResult() {
        return result;
    }

    public DiagType getType() {
        return type;
    }
}
