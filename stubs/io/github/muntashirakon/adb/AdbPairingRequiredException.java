/*
 * Stand-in for io.github.muntashirakon:libadb-android, which no registry here serves: the members
 * that top.ralravex.script.js.adb calls. See AdbConnection for what works and what does not.
 */
package io.github.muntashirakon.adb;

/**
 * Thrown by connect() when the daemon speaks TLS (wireless debugging) and refuses this client's
 * certificate, that is, when the key has not been paired with the device yet.
 */
public class AdbPairingRequiredException extends Exception {

    public AdbPairingRequiredException(String message, Throwable cause) {
        super(message, cause);
    }
}
