package app.database;

import androidx.room.InvalidationTracker;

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
                InvalidationTracker confirmClickListener = this.listener;
                return !confirmClickListener.tableTracker.hasPending() || confirmClickListener.tableTracker.isClosed();
        }
    }
}
