/*
 * Stand-in for Bukkit's Player: an offline player on the stand-in server with an op flag, an
 * inventory and the messages it received, printed as "[name] text" without colour codes.
 */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player extends OfflinePlayer implements CommandSender {

    private final PlayerInventory inventory = new PlayerInventory();
    private final List<String> messages = new ArrayList<>();
    private boolean op;

    public Player(String name, UUID uuid) { super(name, uuid); }

    public PlayerInventory getInventory() { return inventory; }

    public void setOp(boolean op) { this.op = op; }

    /** An op has every permission, anyone else those whose default in plugin.yml is true. */
    @Override
    public boolean hasPermission(String permission) {
        return op || Bukkit.getServer().hasDefaultPermission(permission);
    }

    @Override
    public void sendMessage(String message) {
        String text = Server.stripColor(message);
        messages.add(text);
        System.out.println("[" + getName() + "] " + text);
    }

    /** What this player was sent, without colour codes. */
    public List<String> getMessages() { return messages; }
}
