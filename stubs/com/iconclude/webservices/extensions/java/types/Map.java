/* Stand-in for the action server SDK (the server provides the real one): only the members the actions call. */
package com.iconclude.webservices.extensions.java.types;

import java.util.ArrayList;
import java.util.List;

/** Named values in the order added; adding a name again replaces its value. */
public class Map {
    private final List<MapEntry> entries = new ArrayList<>();

    public void add(String name, Object value) {
        for (MapEntry entry : entries) {
            if (entry.getName().equals(name)) {
                entry.setValue(value);
                return;
            }
        }
        entries.add(new MapEntry(name, value));
    }

    public Object map(String name) {
        for (MapEntry entry : entries) {
            if (entry.getName().equals(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public MapEntry[] getEntries() {
        return entries.toArray(new MapEntry[0]);
    }
}
