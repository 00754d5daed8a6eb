/*
 * The four probe kinds diagnose can run, in whatever order the caller lists them.
 */
package app.evrovia;

public enum DiagType {
    DNS,
    PING,
    TRACEROUTE,
    HTTP;

    DiagType() {
    }
}
