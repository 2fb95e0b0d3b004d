// Stand-in for the MCStats Metrics client: its stats server can't be had here, so it sends nothing.
package net.welvitec.wget;

import java.io.IOException;

import org.bukkit.plugin.Plugin;

public class Metrics {
    public Metrics(Plugin plugin) throws IOException {
    }

    // Would start sending the plugin's stats; there is no stats server, so it reports that it did not start.
    public boolean start() {
        return false;
    }
}
