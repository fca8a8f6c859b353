/* Stand-in for Bukkit's CommandSender: what the plug-in calls on whoever types a command. */
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
