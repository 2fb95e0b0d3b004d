// Stand-in for the Bukkit server API (the host program, which can't be had here): who sends a command.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);
}
