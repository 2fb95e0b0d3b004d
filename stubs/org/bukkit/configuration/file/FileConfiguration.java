// Stand-in for the Bukkit server API (the host program, which can't be had here): a plugin's config.yml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> values;

    public FileConfiguration(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            Map<String, Object> read = new Yaml().load(in);
            values = read == null ? Map.of() : read;
        }
    }

    /**
     * Keys are looked up only at the top level of the map, whereas Bukkit reads a dotted key as a
     * path into nested sections.
     */
    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    public List<String> getStringList(String key) {
        List<String> list = new ArrayList<String>();
        if (values.get(key) instanceof List) {
            for (Object value : (List<?>) values.get(key)) {
                list.add(String.valueOf(value));
            }
        }
        return list;
    }
}
