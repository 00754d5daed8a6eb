/*
 * Holds migrations in a two-level, insertion-ordered map; getMigrations returns that same map, not
 * a copy.
 */
package app.database;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MigrationContainer {
    public final LinkedHashMap migrations = new LinkedHashMap();

    public Map<Integer, Map<Integer, Object>> getMigrations() {
        return this.migrations;
    }
}
