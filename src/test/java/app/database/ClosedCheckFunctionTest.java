package app.database;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.room.Room;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import top.ralravex.script.database.BaseLogDatabase;

/** The invalidation tracker of the log store may refresh only once the database is open. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClosedCheckFunctionTest {
    @Test
    public void refreshIsAllowedOnlyWhileOpen() {
        BaseLogDatabase db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), BaseLogDatabase.class)
                .allowMainThreadQueries().build();
        ClosedCheckFunction allowRefresh = new ClosedCheckFunction(db.getInvalidationTracker(), 2);
        assertEquals(false, allowRefresh.invoke());
        db.logDao().getTotalCount();
        assertEquals(true, allowRefresh.invoke());
        db.close();
        assertEquals(false, allowRefresh.invoke());
    }
}
