// Stand-in for a player: prints what it is sent and keeps it for tests.
package org.bukkit.entity;

import java.util.*;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.chat.ComponentSerializer;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    public final List<String> received = new ArrayList<>();
    private final String name;

    public Player(String name) { this.name = name; }
    public String getName() { return name; }
    public Player spigot() { return this; }
    /**
     * Components are kept as JSON text, not shown as formatted chat.
     */
    public void sendMessage(BaseComponent... components) { sendMessage(ComponentSerializer.toString(components)); }

    public void sendMessage(String message) {
        received.add(message);
        System.out.println(message);
    }
}
