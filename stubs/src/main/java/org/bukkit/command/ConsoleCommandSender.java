/*
 * Stand-in for Bukkit's ConsoleCommandSender: has every permission, prints what it is sent as
 * "[console] text" without colour codes, and keeps it.
 */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {

    private final List<String> messages = new ArrayList<>();

    @Override
    public void sendMessage(String message) {
        String text = Server.stripColor(message);
        messages.add(text);
        System.out.println("[console] " + text);
    }

    @Override
    public boolean hasPermission(String permission) { return true; }

    @Override
    public String getName() { return "CONSOLE"; }

    /** What this sender was sent, without colour codes. */
    public List<String> getMessages() { return messages; }
}
