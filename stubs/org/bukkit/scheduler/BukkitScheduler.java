// Stand-in for the Bukkit server API (the host program, which can't be had here): runs tasks on the server's ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Runnable> nextTick = new ArrayList<Runnable>();

    // Runs the task on the next tick.
    public void runTask(Plugin plugin, Runnable task) {
        // Queued until tick(); unlike Bukkit, only start() ticks.
        nextTick.add(task);
    }

    // Runs the task on a thread of its own, beside the server's ticks.
    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        new Thread(task).start();
    }

    // One server tick: runs the tasks scheduled before it.
    public void tick() {
        List<Runnable> tasks = new ArrayList<Runnable>(nextTick);
        nextTick.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }
}
