package app.platform.serializers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.room.Room;
import androidx.room.util.DBUtil;
import androidx.savedstate.serialization.serializers.SavedStateSerializer;
import androidx.savedstate.serialization.serializers.SparseArraySerializer;

import dao.LogDaoImpl;
import dbtask.InsertTask;
import java.util.List;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.internal.IntCompanionObject;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import top.ralravex.script.database.BaseLogDatabase;
import top.ralravex.script.database.LogEntry;

/** The log store's count (the log screen's total) and clear blocks, and the saved-state serializers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DispatchFunctionTest {
    private BaseLogDatabase db;

    @Before
    public void open() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), BaseLogDatabase.class)
                .allowMainThreadQueries().build();
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void countsAndClearsTheLogs() {
        LogDaoImpl dao = (LogDaoImpl) db.logDao();
        assertEquals(0, dao.getTotalCount());
        for (String message : new String[] {"one", "two", "three"}) {
            LogEntry entry = new LogEntry();
            entry.message = message;
            // As QueueService.insertDbNow stores a line.
            DBUtil.performBlocking(db, false, true, new InsertTask(dao, entry));
        }
        assertEquals(3, dao.getTotalCount());
        // As the log screen's clear action (LogUiRunnable mode 0) runs it.
        DBUtil.performBlocking(db, false, true, new DispatchFunction(19));
        assertEquals(0, dao.getTotalCount());
    }

    @Test
    public void savedStateModuleServesBundlesAndSparseArrays() {
        assertTrue(SerializersModulesKt.getModule().getContextual(JvmClassMappingKt.getKotlinClass(Bundle.class),
                List.of()) instanceof SavedStateSerializer);
        assertTrue(SerializersModulesKt.getModule().getContextual(JvmClassMappingKt.getKotlinClass(SparseArray.class),
                List.of(BuiltinSerializersKt.serializer(IntCompanionObject.INSTANCE))) instanceof SparseArraySerializer);
    }
}
