/*
 * Wraps a Room invalidation tracker as a no-argument Kotlin function whose behaviour is picked by
 * kind. Kinds 0 and 1 only check the tracker for null and return Unit. Any other kind returns a
 * Boolean, which is true unless the tracker's database is both in compatibility mode and not open.
 */
package app.database;

import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ClosedCheckFunction implements Function0 {
    public final int kind;
    public final InvalidationTracker listener;

    public ClosedCheckFunction(InvalidationTracker confirmClickListener, int kind) {
        this.kind = kind;
        this.listener = confirmClickListener;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.listener.getClass();
                return Unit.INSTANCE;
            case 1:
                this.listener.getClass();
                return Unit.INSTANCE;
            default:
                // Room keeps these members internal; Java reaches them by their JVM names.
                RoomDatabase database = this.listener.getDatabase$room_runtime_release();
                return !database.inCompatibilityMode$room_runtime_release() || database.isOpenInternal();
        }
    }
}
