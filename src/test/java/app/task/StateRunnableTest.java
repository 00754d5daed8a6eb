package app.task;

import static org.junit.Assert.assertEquals;

import io.socket.engineio.parser.Packet;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** A transport opens from new or closed, and closes only while opening or open. */
public class StateRunnableTest {
    private static final class Transport extends BaseTask {
        final List<String> calls = new ArrayList<>();

        Transport() {
            super(new TaskConfig());
            on("close", args -> calls.add("close event"));
        }

        @Override
        public void process(Packet[] segments) {}

        @Override
        public void start() {
            calls.add("start in state " + state);
        }

        @Override
        public void stop() {
            calls.add("stop in state " + state);
        }
    }

    @Test
    public void opensOnceAndClosesOnce() {
        Transport t = new Transport();
        new StateRunnable(t, 0).run();
        new StateRunnable(t, 0).run();
        assertEquals(1, t.state);
        new StateRunnable(t, 1).run();
        new StateRunnable(t, 1).run();
        assertEquals(3, t.state);
        new StateRunnable(t, 0).run();
        assertEquals(List.of("start in state 1", "stop in state 1", "close event", "start in state 1"), t.calls);
    }
}
