/*
 * Stand-in for Bukkit's YamlConfiguration: reads and writes YAML through SnakeYAML. Item stacks are
 * written as a map of their type and amount.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() { return options; }

    /** The file's configuration; an empty one when the file is missing or cannot be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.exists()) return new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            return loadConfiguration(reader);
        } catch (Exception e) {
            System.out.println("[server] Cannot load " + file + ": " + e);
            return new YamlConfiguration();
        }
    }

    /**
     * Malformed YAML throws out of here, whereas Bukkit's loadConfiguration(Reader) logs it and
     * returns an empty configuration.
     */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        if (new Yaml().load(reader) instanceof Map<?, ?> data) config.map.putAll(withStringKeys(data));
        return config;
    }

    @Override
    public String saveToString() {
        ConfigurationSection defaults = getDefaults();
        if (options.copyDefaults() && defaults != null) {
            for (String key : defaults.getKeys(false)) map.putIfAbsent(key, defaults.get(key));
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String header = options.header() == null ? "" : "# " + options.header().replace("\n", "\n# ") + "\n";
        return header + new Yaml(dumper).dump(plain(map));
    }

    private static Map<String, Object> withStringKeys(Map<?, ?> data) {
        Map<String, Object> map = new LinkedHashMap<>();
        data.forEach((key, value) -> map.put(String.valueOf(key),
                value instanceof Map<?, ?> section ? withStringKeys(section) : value));
        return map;
    }

    /**
     * Item stacks become plain maps of type and amount, without the "==" class key Bukkit writes,
     * and stay maps until getItemStack reads them.
     */
    private static Object plain(Object value) {
        if (value instanceof ItemStack item) return item.serialize();
        if (!(value instanceof Map<?, ?> section)) return value;
        Map<Object, Object> copy = new LinkedHashMap<>();
        section.forEach((key, child) -> copy.put(key, plain(child)));
        return copy;
    }
}
