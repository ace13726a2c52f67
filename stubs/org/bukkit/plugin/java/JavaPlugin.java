// Stand-in for Bukkit's JavaPlugin: plugin.yml's name and commands, config in plugins/<name>/.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.*;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    public Map<String, Object> description;
    private FileConfiguration config;

    public void onEnable() {}
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    public String getName() { return (String) description.get("name"); }
    public Logger getLogger() { return Logger.getLogger(getName()); }
    public Server getServer() { return Bukkit.getServer(); }
    private Path configFile() { return Path.of("plugins", getName(), "config.yml"); }

    /**
     * Writes the loaded map as YAML, where Bukkit copies the bundled config.yml as is, so its
     * comments are lost here.
     */
    public void saveDefaultConfig() { if (Files.notExists(configFile())) saveConfig(); }

    public FileConfiguration getConfig() {
        if (config == null) {
            config = new FileConfiguration();
            try (InputStream in = Files.exists(configFile()) ? Files.newInputStream(configFile()) : getClass().getResourceAsStream("/config.yml")) {
                config.putAll(new Yaml().load(in));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }

    public void saveConfig() {
        try {
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), new Yaml().dumpAsMap(getConfig()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
