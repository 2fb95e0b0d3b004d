// Stand-in for the Bukkit server API (the host program, which can't be had here): a loaded plugin.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();
}
