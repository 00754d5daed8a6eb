package app.url;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A pay page's "name" field lists its actions, separated by semicolons. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UrlActionTest {
    @Test
    public void parsesKnownActionsWithTheirArguments() throws Exception {
        ArrayList actions = UrlAction.parseActions(new JSONObject()
                .put("name", "js://wappay('https://pay.example/a' , 'b');none;foo;loc:exit"));
        assertEquals(2, actions.size());
        UrlAction pay = (UrlAction) actions.get(0);
        assertEquals(2, pay.type);
        assertArrayEquals(new String[] {"https://pay.example/a", "b"}, pay.args);
        UrlAction exit = (UrlAction) actions.get(1);
        assertEquals(6, exit.type);
        assertNull(exit.args);
    }

    @Test
    public void noNameGivesNoActions() throws Exception {
        assertTrue(UrlAction.parseActions(null).isEmpty());
        assertTrue(UrlAction.parseActions(new JSONObject().put("other", "loc:exit")).isEmpty());
    }
}
