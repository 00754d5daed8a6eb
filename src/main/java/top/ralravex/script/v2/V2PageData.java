/*
 * A Rhino object backing the page script's data. Reads prefer the session's UI data value,
 * converted with the owner's toRhino, and fall back to the object's own properties; writes store
 * locally and report each field to the owner. The seeding flag disables both the session lookup
 * and the reporting, so bulk loads through replaceAll and seedFrom don't notify the owner.
 */
package top.ralravex.script.v2;

import com.google.gson.JsonElement;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

final class V2PageData extends NativeObject {
    private final V2PageJs owner;
    boolean seeding;

    public V2PageData(V2PageJs owner) {
        this.owner = owner;
    }

    /**
     * Integer ids are copied with the indexed put and all others by name. Both go through the
     * overridden put, so callers set seeding first.
     */
    private void copyFrom(Scriptable src) {
        if (src == null) return;
        Object[] ids = src.getIds();
        if (ids == null) return;
        for (Object id : ids) {
            if (id instanceof Integer) {
                int idx = (int) id;
                put(idx, this, src.get(idx, src));
            } else {
                String name = String.valueOf(id);
                put(name, this, src.get(name, src));
            }
        }
    }

    @Override
    public Object get(String name, Scriptable start) {
        // A non-null session value shadows the local property; a JSON null falls through to the
        // local value.
        if (!seeding && owner != null) {
            JsonElement value = V2Ui.getData(owner.session(), name);
            if (value != null && !value.isJsonNull()) {
                Object converted = owner.toRhino(value);
                if (converted != null) return converted;
            }
        }
        return super.get(name, start);
    }

    @Override
    public boolean has(String name, Scriptable start) {
        if (!seeding && owner != null) {
            JsonElement value = V2Ui.getData(owner.session(), name);
            if (value != null && !value.isJsonNull()) return true;
        }
        return super.has(name, start);
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        super.put(name, start, value);
        if (!seeding && owner != null) owner.onDataField(name, value);
    }

    @Override
    public void put(int index, Scriptable start, Object value) {
        super.put(index, start, value);
        if (!seeding && owner != null) owner.onDataField(String.valueOf(index), value);
    }

    /**
     * Deletes every own id, then copies the new object, all under seeding. The finally block
     * clears seeding even if copying throws.
     */
    public void replaceAll(Scriptable next) {
        seeding = true;
        try {
            Object[] old = getIds();
            if (old != null) {
                for (Object key : old) {
                    if (key instanceof Integer) delete((int) key);
                    else delete(String.valueOf(key));
                }
            }
            copyFrom(next);
        } finally {
            seeding = false;
        }
    }

    public void seedFrom(Scriptable init) {
        seeding = true;
        try {
            copyFrom(init);
        } finally {
            seeding = false;
        }
    }
}
