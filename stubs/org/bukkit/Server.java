// Stand-in for the Minecraft server, plugin manager and scheduler; main reads one player's lines.
package org.bukkit;

import java.lang.reflect.Method;
import java.util.*;

import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    public final List<Plugin> plugins = new ArrayList<>();
    public final List<String> gameCommands = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();

    public Server() { Bukkit.server = this; }
    public Server getPluginManager() { return this; }
    public Server getScheduler() { return this; }
    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }
    public void registerEvents(Listener listener, Plugin plugin) { listeners.add(listener); }
    /**
     * Both run the task at once on the calling thread, where Bukkit queues runTask for a later
     * tick on the main thread and runs runTaskAsynchronously on another thread.
     */
    public void runTask(Plugin plugin, Runnable task) { task.run(); }
    public void runTaskAsynchronously(Plugin plugin, Runnable task) { task.run(); }

    public JavaPlugin enable() throws ReflectiveOperationException {
        Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.description = description;
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        for (Plugin plugin : plugins) {
            if (plugin instanceof JavaPlugin javaPlugin && ((Map<?, ?>) javaPlugin.description.get("commands")).containsKey(words[0])) {
                return javaPlugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
            }
        }
        System.out.println("[Server] ran /" + commandLine);
        // Unknown commands are recorded and return true here, where Bukkit returns false for them.
        return gameCommands.add(commandLine);
    }

    public void chat(Player player, String message) throws ReflectiveOperationException {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0] == AsyncPlayerChatEvent.class) {
                    method.invoke(listener, event);
                }
            }
        }
        if (!event.isCancelled()) System.out.println("<" + player.getName() + "> " + message);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        server.enable();
        Player player = new Player("Steve");
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            String line = in.nextLine();
            if (line.startsWith("/")) server.dispatchCommand(player, line.substring(1));
            else server.chat(player, line);
        }
    }
}
