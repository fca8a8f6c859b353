/*
 * Stand-in for Bukkit's static facade: only the members that the plug-in and bStats call. Each one
 * hands on to the stand-in Server that was started last.
 */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    public static void setServer(Server server) { Bukkit.server = server; }

    public static Server getServer() { return server; }

    public static String getName() { return "Server stand-in"; }

    public static String getVersion() { return "stand-in"; }

    public static boolean getOnlineMode() { return false; }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayer(UUID uuid) { return server.getPlayer(uuid); }

    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }

    public static OfflinePlayer getOfflinePlayer(UUID uuid) { return server.getOfflinePlayer(uuid); }

    public static int broadcastMessage(String message) { return server.broadcastMessage(message); }
}
