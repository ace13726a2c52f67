// Stand-in for Bukkit's configuration: top-level keys, which JavaPlugin reads and saves.
package org.bukkit.configuration.file;

import java.util.*;

public class FileConfiguration extends LinkedHashMap<String, Object> {
    public String getString(String path) { return Objects.toString(get(path), null); }
    public void set(String path, Object value) { put(path, value); }
}
