package top.ralravex.script.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/** V2 pages bind text and flags to page data with {{path}} expressions. */
public class V2ExprTest {
    private final JsonObject data = JsonParser.parseString(
            "{\"user\":{\"name\":\"Ann\",\"tags\":[\"a\",\"b\"]},\"count\":0,\"price\":\"$5\"}").getAsJsonObject();

    @Test
    public void interpolatesPathsIntoText() {
        assertEquals("Hi Ann, tag b, cost $5, none: ",
                V2Expr.interpolate("Hi {{user.name}}, tag {{user.tags.1}}, cost {{price}}, none: {{user.age}}", data));
    }

    @Test
    public void setPathCreatesObjectsAndTruthinessFollowsValues() {
        V2Expr.setPath(data, "form.email", JsonParser.parseString("\"a@b.c\""));
        assertEquals("a@b.c", V2Expr.getPath(data, "form.email").getAsString());
        assertFalse(V2Expr.isTruthy(V2Expr.getPath(data, "count")));
        assertTrue(V2Expr.isTruthy(V2Expr.getPath(data, "user.name")));
    }

    @Test
    public void setPathWithNegativeIndexLeavesDataAlone() {
        V2Expr.setPath(data, "user.tags.-1", JsonParser.parseString("\"c\""));
        assertEquals("[\"a\",\"b\"]", V2Expr.getPath(data, "user.tags").toString());
    }
}
