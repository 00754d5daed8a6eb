/*
 * Base for event reporters, holding the flags that subclasses check: ClsReporter's report sends
 * nothing when closeReport is set or enabled is not.
 */
package app.report;

import java.util.Map;

public abstract class ReportSender {
    public boolean debug = false;
    public boolean closeReport = false;
    public boolean enabled = false;

    public void setIsCloseReport(boolean isClose)
    {
        closeReport = isClose;
    }

    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    public abstract void report(String eventName, Map params);
}
