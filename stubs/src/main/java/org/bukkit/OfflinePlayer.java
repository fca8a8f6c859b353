/*
 * Stand-in for Bukkit's OfflinePlayer: a name and an offline-mode UUID, and whether that player has
 * joined the stand-in server and is on it now.
 */
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class OfflinePlayer {

    private final String name;
    private final UUID uuid;

    public OfflinePlayer(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    /** The UUID that a server in offline mode gives this name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }

    public UUID getUniqueId() { return uuid; }

    public boolean isOnline() { return Bukkit.getPlayer(uuid) != null; }

    public boolean hasPlayedBefore() { return Bukkit.getServer().hasPlayedBefore(uuid); }
}
