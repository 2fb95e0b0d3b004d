// Stand-in for the Bukkit server API and the server's console (the host program, which can't be had here):
// loads the plugin that plugin.yml names, enables it, runs the first tick, then passes console lines to its commands.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, JavaPlugin> commands = new HashMap<String, JavaPlugin>();

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    // The host's part: loads the plugin from plugin.yml, enables it and runs the first tick.
    public static Server start() throws Exception {
        Server server = new Server();
        Bukkit.setServer(server);
        Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init((String) description.get("name"));
        for (Object command : ((Map<?, ?>) description.get("commands")).keySet()) {
            server.commands.put((String) command, plugin);
        }
        server.pluginManager.enablePlugin(plugin);
        server.scheduler.tick();
        return server;
    }

    // A console line: "cmd args…" is sent by the console, "UUID cmd args…" by a player, "op UUID cmd args…" by an operator.
    public boolean console(String line) {
        String[] words = line.trim().split("\\s+");
        boolean op = words[0].equals("op");
        int at = op ? 1 : 0;
        CommandSender sender = new Console();
        if (words.length > at + 1 && words[at].matches("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}")) {
            sender = new ConsolePlayer(UUID.fromString(words[at]), op);
            at++;
        }
        return dispatchCommand(sender, String.join(" ", Arrays.copyOfRange(words, at, words.length)));
    }

    // Sends a command that plugin.yml declares to the plugin's onCommand.
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        JavaPlugin plugin = commands.get(words[0].toLowerCase());
        if (plugin == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        // Bukkit throws a CommandException here, with other wording; this stub only replies.
        if (!plugin.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + words[0] + "': plugin " + plugin.getName() + " is disabled.");
            return false;
        }
        // Bukkit first tests any permission plugin.yml gives the command; this stub leaves every
        // check to onCommand.
        return plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Server server = start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                server.console(line);
            }
        }
    }

    // The console holds every permission; messages go to standard output.
    static class Console implements CommandSender {
        public void sendMessage(String message) {
            System.out.println(ChatColor.stripColor(message));
        }

        public boolean hasPermission(String name) {
            return true;
        }
    }

    // A player typing at the console: an operator holds every permission, another none.
    static class ConsolePlayer extends Console implements Player {
        private final UUID id;
        private final boolean op;

        ConsolePlayer(UUID id, boolean op) {
            this.id = id;
            this.op = op;
        }

        public boolean hasPermission(String name) {
            return op;
        }

        public UUID getUniqueId() {
            return id;
        }
    }
}
