// Stand-in for the Minecraft server's static access point.
package org.bukkit;

public final class Bukkit {
    static Server server;

    public static Server getServer() { return server; }
    /**
     * Returns the Server, not a PluginManager as in Bukkit.
     */
    public static Server getPluginManager() { return server; }
}
