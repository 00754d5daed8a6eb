package storage;

import android.content.Context;

import top.ralravex.script.func.ScriptDb;

/**
 * Cooldown between two verification-code sends. The send time is stored under
 * "verify_last_send_" + key in the "account" ScriptDb after each successful send.
 */
public final class VerifyCooldown {
    public static final long COOLDOWN_MS = 60_000L;

    private VerifyCooldown() {
    }

    /**
     * Seconds left before the next send is allowed, rounded up; zero or less when none is pending.
     */
    public static int remainingCooldown(Context context, String key) {
        long lastSend = new ScriptDb(context.getApplicationContext(), "account").getLong("verify_last_send_".concat(key));
        long remaining = lastSend + COOLDOWN_MS - System.currentTimeMillis();
        return (int) ((remaining + 999) / 1000);
    }
}
