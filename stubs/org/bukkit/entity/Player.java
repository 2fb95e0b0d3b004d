// Stand-in for the Bukkit server API (the host program, which can't be had here): a player sending commands.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();
}
