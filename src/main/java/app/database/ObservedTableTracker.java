/*
 * Tracks an observer count and an enabled flag for each table index, and turns any difference
 * between them into sync operations. getTablesToSync works under the lock and does anything only
 * when pending is set. It clears that flag, updates the enabled flags, and returns null when no
 * table changed.
 */
package app.database;

import androidx.room.ObservedTableStates.ObserveOp;

import java.util.concurrent.locks.ReentrantLock;

public final class ObservedTableTracker {
    public boolean pending;
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * Both arrays are sized by the table count and indexed the same way.
     */
    public final long[] pendingCounts;
    public final boolean[] tableEnabled;

    public ObservedTableTracker(int tableCount) {
        this.pendingCounts = new long[tableCount];
        this.tableEnabled = new boolean[tableCount];
    }

    public final ObserveOp[] getTablesToSync$room_runtime_release() {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            if (this.pending) {
                this.pending = false;
                int length = this.pendingCounts.length;
                ObserveOp[] ops = new ObserveOp[length];
                boolean changed = false;
                for (int i = 0; i < length; i++) {
                    long count = this.pendingCounts[i];
                    // For example, counts {2, 0} with enabled flags {false, true} give {ADD,
                    // REMOVE} and store {true, false}. A second call with no new pending flag
                    // returns null.
                    boolean enabled = count > 0;
                    boolean[] enabledFlags = this.tableEnabled;
                    if (enabled != enabledFlags[i]) {
                        changed = true;
                        enabledFlags[i] = enabled;
                        ops[i] = enabled ? ObserveOp.ADD : ObserveOp.REMOVE;
                    } else {
                        ops[i] = ObserveOp.NO_OP;
                    }
                }
                ObserveOp[] result = null;
                if (changed) {
                    result = ops;
                }
                return result;
            }
            return null;
        } finally {
            lock.unlock();
        }
    }
}
