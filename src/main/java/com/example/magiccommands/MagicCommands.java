/*
 * Turns a player's next chat line into a server command or an answer, using the plugin's
 * ChatGPTClient. The /magic, /magicquestion and /magicspell commands set a per-player flag.
 * onPlayerChat then captures that player's next message, cancels it, and sends it to the client on
 * an asynchronous task. The result is dispatched as the player, offered as a clickable suggestion,
 * or printed as an answer, with each of these steps scheduled back onto the main thread. A reply
 * containing "{placeholder}" is parked in pendingRequests until the player's following chat
 * message fills it in. onEnable must run first, because it builds the client and records the
 * plugin list.
 */
package com.example.magiccommands;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class MagicCommands extends JavaPlugin implements Listener {

    private ChatGPTClient chatGPTClient;
    /**
     * The three Boolean maps act only as per-player flags: a present key means "capture the next
     * chat message", and each key is removed as soon as that message is consumed. They are
     * concurrent maps because the chat event arrives off the main thread.
     */
    private final Map<Player, Boolean> awaitingResponse = new ConcurrentHashMap<>();
    private final Map<Player, Boolean> awaitingSpell = new ConcurrentHashMap<>();
    /**
     * Holds a returned command that still contains "{placeholder}". Having a key here also makes
     * the player's next /magic or /magicspell request count as a follow-up.
     */
    private final Map<Player, String> pendingRequests = new ConcurrentHashMap<>();
    private final Map<Player, Boolean> awaitingQuestion = new ConcurrentHashMap<>();
    /**
     * Comma-separated names of the other plugins, prepended to every first-time command prompt.
     */
    private String installedPluginsList = "";

    @Override
    public void onEnable() {
        // Writes the bundled config only if none exists yet, before the client is built from this
        // plugin.
        saveDefaultConfig();
        chatGPTClient = new ChatGPTClient(this);
        getLogger().info(ChatColor.GREEN + "MagicCommands has been enabled");
        getServer().getPluginManager().registerEvents(this, this);
        updateInstalledPlugins();
    }

    private void updateInstalledPlugins() {
        org.bukkit.plugin.Plugin[] plugins = Bukkit.getPluginManager().getPlugins();
        StringBuilder pluginNames = new StringBuilder();

        for (org.bukkit.plugin.Plugin plugin : plugins) {
            // Skips this plugin's own name, compared case-insensitively, so it is left out of the
            // prompt list.
            if (!plugin.getName().equalsIgnoreCase("MagicCommands")) {
                pluginNames.append(plugin.getName()).append(", ");
            }
        }
        // Trims the trailing ", ": "Essentials, WorldEdit, " becomes "Essentials, WorldEdit". The
        // guard keeps an empty builder from getting a negative length when no other plugin is
        // loaded.
        if (pluginNames.length() > 0) {
            pluginNames.setLength(pluginNames.length() - 2);
        }
        installedPluginsList = pluginNames.toString();

        FileConfiguration config = getConfig();
        // Stores the list under installed-plugins and writes the config file back to disk.
        config.set("installed-plugins", installedPluginsList);
        saveConfig();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Each recognised command only arms a flag for a player sender. A console sender gets no
        // prompt, but true is still returned so Bukkit prints no usage text. Unknown names return
        // false.
        if (command.getName().equalsIgnoreCase("magic")) {
            if (sender instanceof Player) {
                Player player = (Player) sender;
                player.sendMessage(ChatColor.AQUA + "What do you want to do?");
                awaitingResponse.put(player, true);
            }
            return true;
        } else if (command.getName().equalsIgnoreCase("magicquestion")) {
            if (sender instanceof Player) {
                Player player = (Player) sender;
                player.sendMessage(ChatColor.AQUA + "What is your question?");
                awaitingQuestion.put(player, true);
            }
            return true;
        } else if (command.getName().equalsIgnoreCase("magicspell")) {
            if (sender instanceof Player) {
                Player player = (Player) sender;
                player.sendMessage(ChatColor.AQUA + "What spell do you want to cast?");
                awaitingSpell.put(player, true);
            }
            return true;
        }
        return false;
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        // The branches are checked in this order, so a player holding several flags has only the
        // first one consumed by this message. Cancelling keeps the text out of public chat, and
        // the flag is removed before the task starts so the next message is not captured again.
        if (awaitingResponse.getOrDefault(player, false)) {
            event.setCancelled(true);
            String request = event.getMessage();
            awaitingResponse.remove(player);
            player.sendMessage(ChatColor.YELLOW + "Processing your request...");

            // The API call runs off the main thread; the command dispatch is then handed back to
            // the main thread with runTask.
            getServer().getScheduler().runTaskAsynchronously(this, () -> {
                try {
                    boolean isFollowUp = pendingRequests.containsKey(player);
                    // A follow-up sends the raw text without the plugin list.
                    String prompt = isFollowUp ? request : "Installed plugins: " + installedPluginsList + ". " + request;
                    String command = chatGPTClient.getChatGPTResponse(prompt, isFollowUp);

                    if (!command.isEmpty()) {
                        getLogger().info("Received command: " + command);
                        // The command is not run yet. The last branch of this method completes it
                        // with the player's next plain chat message.
                        if (command.contains("{placeholder}")) {
                            pendingRequests.put(player, command);
                            player.sendMessage(ChatColor.RED + "The command requires additional information. Please provide the coordinates or necessary details.");
                        } else {
                            pendingRequests.remove(player);
                            // Drops a leading slash, because dispatchCommand expects the bare
                            // command: "/time set day" becomes "time set day".
                            String playerCommand = command.startsWith("/") ? command.substring(1) : command;
                            getServer().getScheduler().runTask(this, () -> getServer().dispatchCommand(player, playerCommand));
                        }
                    } else {
                        player.sendMessage(ChatColor.RED + "The response did not contain a valid command. Please try again.");
                    }
                } catch (IOException e) {
                    player.sendMessage(ChatColor.RED + "Failed to communicate with the API.");
                    e.printStackTrace();
                }
            });
        } else if (awaitingSpell.getOrDefault(player, false)) {
            event.setCancelled(true);
            String request = event.getMessage();
            awaitingSpell.remove(player);
            player.sendMessage(ChatColor.YELLOW + "Preparing your spell...");

            getServer().getScheduler().runTaskAsynchronously(this, () -> {
                try {
                    boolean isFollowUp = pendingRequests.containsKey(player);
                    String prompt = isFollowUp ? request : "Installed plugins: " + installedPluginsList + ". " + request;


                    String command = chatGPTClient.getChatGPTResponse(prompt, isFollowUp);

                    if (!command.isEmpty()) {
                        getLogger().info("Received spell command: " + command);
                        if (command.contains("{placeholder}")) {
                            pendingRequests.put(player, command);
                            player.sendMessage(ChatColor.RED + "The command requires additional information. Please provide the coordinates or necessary details.");
                        } else {
                            pendingRequests.remove(player);
                            // Unlike the /magic path, the command is not executed. SUGGEST_COMMAND
                            // places "/" plus the command into the player's chat box, where they
                            // can edit it or send it themselves.
                            String playerCommand = command.startsWith("/") ? command.substring(1) : command;
                            TextComponent message = new TextComponent(ChatColor.LIGHT_PURPLE + "Click here to cast your spell: ");
                            TextComponent commandComponent = new TextComponent(ChatColor.GOLD + "/" + playerCommand);
                            commandComponent.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/" + playerCommand));
                            message.addExtra(commandComponent);

                            getServer().getScheduler().runTask(this, () -> player.spigot().sendMessage(message));
                        }
                    } else {
                        player.sendMessage(ChatColor.RED + "The response did not contain a valid command. Please try again.");
                    }
                } catch (IOException e) {
                    player.sendMessage(ChatColor.RED + "Failed to communicate with the API.");
                    e.printStackTrace();
                }
            });
        } else if (awaitingQuestion.getOrDefault(player, false)) {
            event.setCancelled(true);
            String question = event.getMessage();
            awaitingQuestion.remove(player);
            player.sendMessage(ChatColor.YELLOW + "Processing your question...");

            getServer().getScheduler().runTaskAsynchronously(this, () -> {
                try {
                    // Questions carry a Minecraft context line, but no plugin list and no
                    // follow-up state.
                    String prompt = "Assume the questions are about Minecraft unless it really seems like it's not. Question: " + question;
                    String answer = chatGPTClient.getChatGPTAnswer(prompt);

                    if (!answer.isEmpty()) {
                        getLogger().info("Received answer: " + answer);
                        // The answer is sent from the main thread; the empty-answer and failure
                        // messages are sent directly from the async task.
                        getServer().getScheduler().runTask(this, () -> player.sendMessage(ChatColor.BLUE + "[MagicAnswer] " + ChatColor.RESET + answer));
                    } else {
                        player.sendMessage(ChatColor.RED + "The response did not contain a valid answer. Please try again.");
                    }
                } catch (IOException e) {
                    player.sendMessage(ChatColor.RED + "Failed to communicate with the API.");
                    e.printStackTrace();
                }
            });
        } else if (pendingRequests.containsKey(player)) {
            // Reached only when no flag is armed but a placeholder command is waiting. For
            // example, "tp {placeholder}" with the message "100 64 200" becomes "tp 100 64 200".
            // replace fills every occurrence, and the command runs with the player as sender.
            event.setCancelled(true);
            String additionalInfo = event.getMessage();
            String pendingCommand = pendingRequests.remove(player);
            String finalCommand = pendingCommand.replace("{placeholder}", additionalInfo);
            player.sendMessage(ChatColor.YELLOW + "Processing the final command...");

            getServer().getScheduler().runTask(this, () -> getServer().dispatchCommand(player, finalCommand));
        }
    }
}
