package app.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import androidx.room.ObservedTableStates.ObserveOp;

import org.junit.Test;

/** Observer counts per table turn into the trigger changes that the tracker must sync. */
public class ObservedTableTrackerTest {
    @Test
    public void syncsOnlyTablesWhoseObservedStateChanged() {
        ObservedTableTracker tracker = new ObservedTableTracker(3);
        assertNull(tracker.getTablesToSync$room_runtime_release());
        tracker.pendingCounts[0] = 2;
        tracker.pendingCounts[2] = 1;
        tracker.pending = true;
        assertArrayEquals(new ObserveOp[] {ObserveOp.ADD, ObserveOp.NO_OP, ObserveOp.ADD},
                tracker.getTablesToSync$room_runtime_release());
        tracker.pendingCounts[2] = 0;
        tracker.pending = true;
        assertArrayEquals(new ObserveOp[] {ObserveOp.NO_OP, ObserveOp.NO_OP, ObserveOp.REMOVE},
                tracker.getTablesToSync$room_runtime_release());
        // Counts changed but no table went between observed and unobserved.
        tracker.pendingCounts[0] = 5;
        tracker.pending = true;
        assertNull(tracker.getTablesToSync$room_runtime_release());
    }
}
