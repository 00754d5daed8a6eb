package app.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Intent;

import androidx.room.IMultiInstanceInvalidationCallback;
import androidx.room.MultiInstanceInvalidationService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The proxies talk to Room's invalidation service: register, broadcast to the other instances, unregister. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MultiInstanceInvalidationTest {
    private static final class Instance extends IMultiInstanceInvalidationCallback.Stub {
        final List<String> seen = new ArrayList<>();
        final InvalidationCallbackProxy callback = new InvalidationCallbackProxy();

        Instance() {
            callback.remote = this;
        }

        @Override
        public void onInvalidation(String[] tables) {
            seen.add(String.join(",", tables));
        }
    }

    @Test
    public void broadcastsReachOtherInstancesOfTheSameDatabase() throws Exception {
        MultiInstanceInvalidationServiceProxy service = new MultiInstanceInvalidationServiceProxy();
        service.remote = Robolectric.setupService(MultiInstanceInvalidationService.class).onBind(new Intent());
        Instance a = new Instance();
        Instance b = new Instance();
        Instance other = new Instance();
        int idA = service.register(a.callback, "ralravexScript");
        int idB = service.register(b.callback, "ralravexScript");
        service.register(other.callback, "other");
        assertNotEquals(idA, idB);

        service.broadcastInvalidation(idA, new String[] {"logs", "users"});
        assertEquals(List.of(), a.seen);
        assertEquals(List.of("logs,users"), b.seen);
        assertEquals(List.of(), other.seen);

        service.unregister(b.callback, idB);
        service.broadcastInvalidation(idA, new String[] {"logs"});
        assertEquals(1, b.seen.size());

        a.callback.onInvalidated(new String[] {"direct"});
        assertArrayEquals(new Object[] {"direct"}, a.seen.toArray());
    }
}
